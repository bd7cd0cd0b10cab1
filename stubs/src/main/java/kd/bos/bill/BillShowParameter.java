// Stand-in of the host platform API: show parameter of a bill form, with the pk of the record to open.
package kd.bos.bill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    /** Field values a new record starts with, set before afterCreateNewData (a tree list's "new": the selected node as parent). */
    private final Map<String, Object> initValues = new HashMap<>();

    public Map<String, Object> getInitValues() { return initValues; }

    public Object getPkId() { return pkId; }

    public void setPkId(Object pkId) { this.pkId = pkId; }
}
