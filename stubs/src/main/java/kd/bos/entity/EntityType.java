// Stand-in of the host platform API: an entity (header, entry or subentry) type bound to its table.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

public class EntityType extends DynamicObjectType {
    private final String table;
    private final String pkColumn;
    private final String parentColumn;
    private final EntityType parentType;

    /** table may be null (forms without storage); parentColumn/parentType are null for a main entity. */
    public EntityType(String name, String table, String pkColumn, String parentColumn, EntityType parentType) {
        super(name);
        this.table = table;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
        this.parentType = parentType;
    }

    /** The table name. */
    public String getAlias() {
        return table;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    /** Column holding the owning row's id (null for a main entity). */
    public String getParentColumn() {
        return parentColumn;
    }

    public EntityType getParentType() {
        return parentType;
    }

    @Override
    public void addProperty(IDataEntityProperty p) {
        super.addProperty(p);
        if (p instanceof FieldProp) ((FieldProp) p).setParent(this);
    }
}
