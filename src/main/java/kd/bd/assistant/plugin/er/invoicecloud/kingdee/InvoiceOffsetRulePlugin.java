/*
 * Points the shared custom rule editor at the er_invoiceoffsetrulefield entity, offering all its
 * fields.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

/**
 * 发票抵扣规则配置规则
 */
public class InvoiceOffsetRulePlugin extends InvoiceCustomRulePlugin {


    @Override
    protected String getUserDefineFieldEntityName() {
        return "er_invoiceoffsetrulefield";
    }


}
