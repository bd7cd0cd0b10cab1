// Stand-in of the host platform API: a list cell being formatted: its column (ColumnDesc), row and shown value.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() { return rowData; }

    public Object getFormatValue() { return formatValue; }

    public void setFormatValue(Object formatValue) { this.formatValue = formatValue; }
}
