package kd.bd.assistant.plugin.er.invoicecloud.mergerule;

import java.util.List;

/**
 * Parameter of the user-defined rule page, sent as JSON: the entity whose fields are filtered, the
 * stored filter condition, and the fields offered.
 */
public class ShowUserDefineFilterCustomParaBO {
    private String entityName;
    private String filterValue;
    private List<String> fields;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
