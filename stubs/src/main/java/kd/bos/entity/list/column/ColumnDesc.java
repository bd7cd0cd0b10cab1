// Stand-in of the host platform API: a list column as seen while packaging its cells.
package kd.bos.entity.list.column;

public class ColumnDesc {
    private final String fieldKey;

    public ColumnDesc(String fieldKey) { this.fieldKey = fieldKey; }

    public String getFieldKey() { return fieldKey; }
}
