/*
 * Adds InvoiceCloudCfgValidator to the save operation's validators, so saving an invoice cloud
 * configuration runs that check.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 发票云配置保存操作插件：注册发票云配置校验器。
 */
public class ErKdInvoiceCloudCfgSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new InvoiceCloudCfgValidator());
    }
}
