// Stand-in of the host platform API: the values a list is filtered by on one field.
package kd.bos.entity.filter;

import java.util.List;

public class ControlFilter {
    private final String fieldName;
    private final List<Object> value;

    public ControlFilter(String fieldName, List<Object> value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() { return fieldName; }

    public List<Object> getValue() { return value; }
}
