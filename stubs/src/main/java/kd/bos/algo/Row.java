// Stand-in of the host platform API: one row of a DataSet, values read by (case-insensitive) name.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public String getString(String name) {
        return values.getString(name);
    }

    public Long getLong(String name) {
        return values.get(name) == null ? null : values.getLong(name);
    }
}
