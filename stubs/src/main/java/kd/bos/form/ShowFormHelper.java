// Stand-in of the host platform API: builders of common show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        p.setMultiSelect(isMultiSelect);
        p.setLookUp(true);
        p.setFormId("bos_listf7");
        return p;
    }
}
