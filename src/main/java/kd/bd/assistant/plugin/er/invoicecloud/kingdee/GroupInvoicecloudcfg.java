/*
 * Before any operation on this form runs, cancels it with a tip unless taxregnum is non-null and
 * exactly 10, 15, 17, 18 or 20 word characters long.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @ClassName GroupInvoicecloudcfg
 * @Description 执行操作之前，检查发票云企业税号是否符合规范。
 * 如果不符合，显示提示信息并取消操作。
 */
public class GroupInvoicecloudcfg extends AbstractFormPlugin {
    /**
     * No operation key is tested, so the rule covers every operation. \w admits letters, digits
     * and underscore: 18 characters pass, 16 or null cancel.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 获取发票云企业税号
        String taxNum = (String) this.getModel().getValue("taxregnum");

        // 正则
        String reg = "^\\w{10}$|^\\w{15}$|^\\w{17}$|^\\w{18}$|^\\w{20}$";
        // 验证长度
        if (taxNum == null || !taxNum.matches(reg)) {
            // 取消操作
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("企业税号长度应为10、15、17、18、20，请修改后再保存。", "GroupInvoicecloudcfg_0", "bd-assistant-formplugin"));
        }
    }
}
