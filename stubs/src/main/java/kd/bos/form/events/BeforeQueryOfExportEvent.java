// Stand-in of the host platform API: the fields an export of a list will query.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeQueryOfExportEvent extends EventObject {
    private String selectFields;

    public BeforeQueryOfExportEvent(Object source, String selectFields) {
        super(source);
        this.selectFields = selectFields;
    }

    public String getSelectFields() { return selectFields; }

    public void setSelectFields(String selectFields) { this.selectFields = selectFields; }
}
