// Stand-in of the host platform API: which fields of an entity to offer as filter columns.
package kd.bos.entity;

public class GetFilterFieldsParameter {
    private final MainEntityType entityType;
    private boolean needBasedataIdField;

    public GetFilterFieldsParameter(MainEntityType entityType) { this.entityType = entityType; }

    public MainEntityType getEntityType() { return entityType; }

    public boolean isNeedBasedataIdField() { return needBasedataIdField; }

    public void setNeedBasedataIdField(boolean need) { this.needBasedataIdField = need; }
}
