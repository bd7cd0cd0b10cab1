/*
 * Carries the filter dialog's result back to its caller: a readable description and the filter
 * condition serialized as a JSON string.
 */
package kd.bd.assistant.plugin.er.invoicecloud.mergerule;

public class UserDefineFilterReturnBO {
    private String desc;
    private String filterConJson;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFilterConJson() {
        return filterConJson;
    }

    public void setFilterConJson(String filterConJson) {
        this.filterConJson = filterConJson;
    }
}
