// Stand-in of the host platform API: show parameter of a list: the listed bill form, filters, lookup and use orgs.
package kd.bos.list;

import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp, multiSelect;
    private Long useOrgId = 0L;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter() { setFormId("bos_list"); }

    public String getBillFormId() { return billFormId; }

    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }

    public boolean isLookUp() { return lookUp; }

    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }

    public boolean isMultiSelect() { return multiSelect; }

    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }

    public Long getUseOrgId() { return useOrgId; }

    public void setUseOrgId(long useOrgId) { this.useOrgId = useOrgId; }

    /**
     * Always null in this stub, while the platform's parameter returns the use-org ids set on it.
     */
    public List<Long> getUseOrgIds() { return null; }

    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }

    public void setListFilterParameter(ListFilterParameter p) { this.listFilterParameter = p; }
}
