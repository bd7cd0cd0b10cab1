// Stand-in of the host platform API: a common filter column of a list.
package kd.bos.filter;

public class CommonFilterColumn {
    private final String fieldName;

    public CommonFilterColumn(String fieldName) { this.fieldName = fieldName; }

    public String getFieldName() { return fieldName; }
}
