// Stand-in of the host platform API: a multi-select base-data field: rows (fbasedataid) in table <table>_<field>.
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class MulBasedataProp extends EntryProp {
    private final String baseEntityId;

    public MulBasedataProp(String name, String caption, EntityType itemType, String baseEntityId) {
        super(name, "mulbasedata", caption, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
