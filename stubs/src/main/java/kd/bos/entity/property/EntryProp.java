// Stand-in of the host platform API: an entry (or subentry) field, a collection of rows kept in a child table.
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class EntryProp extends FieldProp {
    private final EntityType itemType;

    public EntryProp(String name, String type, String caption, EntityType itemType) {
        super(name, type, null, caption, null);
        this.itemType = itemType;
    }

    /** The type of the rows. */
    public EntityType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
