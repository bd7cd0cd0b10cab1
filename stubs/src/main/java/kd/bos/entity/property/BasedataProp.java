// Stand-in of the host platform API: a base-data field, stored as the referenced id, read as the referenced object.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String column, String caption, String baseEntityId) {
        super(name, "basedata", column, caption, null);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
