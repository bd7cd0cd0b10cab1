/*
 * Form plugin for the invoice cloud config. registerListener subscribes the tbmain toolbar so that
 * itemClick receives btn_gtcfg clicks. That button needs org and taxregnum and fills the client
 * and key fields from KingdeeInvoiceCloudConfig, keyed by tax number. Choosing an org fills
 * taxregnum and firmname, which lets the save check in beforeDoOperation see a tax number that is
 * already filled in.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import java.util.EventObject;

import kd.bd.assistant.plugin.er.invoicecloud.cache.utils.KingdeeInvoiceCloudConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName InvoiceCloudCfgPlugin
 * @Description 发票云配置表单的交互控制和数据校验。
 * 其中主要的功能包括：
 * 1. 注册工具栏按钮点击事件。
 * 2. 点击“btn_gtcfg”按钮时，根据组织和税号获取相应的配置信息。
 * 3. 当选择的组织改变时，自动填写公司名和企业税号到表单中。
 * 4. 在保存操作前，检查税号长度是否合法，如果长度不合法则取消保存操作并提示用户。
 */
public class InvoiceCloudCfgPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // itemClick below fires only for items of toolbars registered here.
        this.addItemClickListeners("tbmain");
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 当点击“btn_gtcfg”按钮
        if ("btn_gtcfg".equals(evt.getItemKey())) {
            // 获取表单的数据模型
            IDataModel model = this.getModel();
            // 获取当前选定的组织和税号
            DynamicObject org = (DynamicObject) model.getValue("org");
            String taxRegNum = (String) model.getValue("taxregnum");
            // 如果组织为空或者税号为空,提示信息，返回
            if (org == null || StringUtils.isEmpty(taxRegNum)) {
                // isEmpty counts only null or "" as missing, so a tax number made only of spaces
                // still reaches the lookup.
                this.getView().showErrorNotification(ResManager.loadKDString("请填写组织和税号", "InvoiceCloudCfgPlugin_0", "bd-assistant-formplugin"));
                return;
            }
            // 否则根据税号获取相应的配置信息，填入表单中对应字段
            String clientId = KingdeeInvoiceCloudConfig.getClientId(taxRegNum);
            String clientSecret = KingdeeInvoiceCloudConfig.getClientSecret(taxRegNum);
            String encryptKey = KingdeeInvoiceCloudConfig.getEncryptKey(taxRegNum);
            // All three values come from the tax number alone; the chosen org only has to be
            // present.
            model.setValue("client_id", clientId);
            model.setValue("client_secret", clientSecret);
            model.setValue("encrypt_key", encryptKey);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 组织改变时，同步加载组织的税号和公司名称

        IDataModel model = this.getModel();
        // 如果改变的属性是组织
        if ("org".equals(e.getProperty().getName())) {
            // Only the first entry of the change set is read.
            DynamicObject org = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // Clearing the org leaves the previous tax number and firm name in the form.
            if (org != null) {
                // 获取公司的税号和公司名称
                String taxregnum = org.getString("ftaxregnum");
                String companyName = org.getString("ffirmname");
                // 设置表单的税号和公司名称字段
                model.setValue("taxregnum", StringUtils.defaultIfEmpty(taxregnum, ""));
                // An empty tax number is stored as "" through defaultIfEmpty, while the firm name
                // is written exactly as read.
                model.setValue("firmname", companyName);
            }
        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Casts the source to FormOperate to get the operation key. The check below needs exactly
        // 10, 15, 17, 18 or 20 letters, digits or underscores, so 18 characters pass while 16 or
        // null cancel the save.
        FormOperate foper = (FormOperate)args.getSource();
        // Every operation whose key contains "save", such as "save" and "saveandnew", is checked.
        String key = foper.getOperateKey();
        // 在保存操作之前，检查纳税人识别号的长度是否合法
        if (StringUtils.contains(key,"save")) {
            // 获取纳税人识别号字段的值
            String taxNum =(String) this.getModel().getValue("taxregnum");
            // 正则
            String reg = "^\\w{10}$|^\\w{15}$|^\\w{17}$|^\\w{18}$|^\\w{20}$";
            // 验证长度
            if (taxNum == null || !taxNum.matches(reg)) {
                // 取消保存操作
                args.setCancel(true);
                // 弹出提示信息
                this.getView().showTipNotification(ResManager.loadKDString("企业税号长度应为10、15、17、18、20，请修改后再保存。",
                        "InvoiceCloudCfgPlugin_1", "bd-assistant-formplugin"));
            }
        }

    }

}
