/*
 * Runs a selector form with two tab pages, each filled by an embedded lookup list. One tab lists
 * bank account records, limited by default to status "C" and enable "1" and then by caller
 * filters. The other tab lists the chosen customer or supplier, limited to the payee id. The list
 * plugin on each tab writes the clicked row into this form's page cache under "selected-" plus the
 * tab key. Pressing OK reads the entry for the visible tab, checks it against the entity that tab
 * expects, returns entity and id to the parent, and closes the form.
 */
package kd.bd.assistant.plugin.bankaccount;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Describe 银行账号信息选择器插件
 */
public class BdFreeChoiceEdit extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";
    /**
     * Form id of the list template embedded in both tabs.
     */
    private static final String BD_FREE_CHOICE_LIST = "bd_freechoice_list";//表单标识

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both lists are opened when the form data is created, so both tabs are filled together.
        // showEntryBank can stop early with a tip while the bank account tab still shows.
        super.afterCreateNewData(e);
        //显示银行账户档案
        this.showBankInfo();
        //显示收款人分录行账号信息
        this.showEntryBank();
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is listened for, and click dispatches on its key.
        this.addClickListeners(BTN_OK);
    }

    /**
     * 显示银行账户档案
     */
    private void showBankInfo() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String entityNo = "bd_accountbanks";
        // 获取传入的参数
        Map<String, Object> customParams = fsp.getCustomParams();
        // 新建列表界面控件的参数列表对象
        ListShowParameter listShowParameter = new ListShowParameter();
        // 将自定义表单参数传入控件的参数列表
        listShowParameter.setCustomParams(customParams);
        listShowParameter.setBillFormId(entityNo);
        listShowParameter.setFormId(BD_FREE_CHOICE_LIST);// 自由选择感知表单插件列表模板
        listShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);// 显示在新标签页
        // This target key must equal the tab key read by getEntityName and btnOk, and the cache
        // key suffix InternalBankAccountListPlugin writes ("selected-accountbanktab").
        listShowParameter.getOpenStyle().setTargetKey("accountbanktab");
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);// 不显示标题
        listShowParameter.setLookUp(true);
        String listPluginName = InternalBankAccountListPlugin.class.getName();
        // This plugin is what writes the clicked row back into this form's page cache.
        listShowParameter.addCustPlugin(listPluginName);
        // 默认只显示审核过且有效的数据，再加上传入的过滤条件
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
        List<QFilter> customFilters = new ArrayList<>(10);
        // 根据传进参数的值来判断如何处理
        List<Object> bankAccountFilters = (List<Object>) customParams.get("bankAccountFilters");
        if (CollectionUtils.isNotEmpty(bankAccountFilters)) {
            customFilters.addAll(bankAccountFilters.stream().map(f -> QFilter.fromSerializedString(f.toString())).collect(Collectors.toList()));
        }
        // 判断是否使用传入过滤条件来进行过滤
        String filterType = customParams.getOrDefault("filterType", "0").toString();
        // filterType 为"1"时只使用自定义过滤参数来进行数据过滤
        if (StringUtils.equals(filterType, "1")) {
            // With filterType "1" the default status and enable filters are dropped, so only
            // caller filters apply. Any other value, or none (default "0"), keeps them. Example:
            // filterType "1" with no bankAccountFilters leaves the list with no filter at all.
            filters.clear();
        }
        filters.addAll(customFilters);
        // 设置自由选择的查询条件 将QFilter集合传到列表
        listShowParameter.getListFilterParameter().getQFilters().addAll(filters);

        // 设置使用组织id
        Object useOrgId = customParams.get("useOrgId");
        if (useOrgId != null) {
            // The value is parsed from its string form, so it must be a whole number or
            // Long.parseLong throws NumberFormatException.
            listShowParameter.setUseOrgId(Long.parseLong(useOrgId.toString()));
        }
        // The list plugins only write selections to this form's cache when comeFrom is
        // "bd_freechoice".
        listShowParameter.setCustomParam("comeFrom", "bd_freechoice");
        this.getView().showForm(listShowParameter);
    }

    /**
     * 显示收款人分录行银行账号信息
     */
    private void showEntryBank(){
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // 获取传入的参数
        Map<String, Object> customParams = fsp.getCustomParams();
        String payeeType = (String) customParams.getOrDefault("payeeType", "");
        Object payeeId = customParams.getOrDefault("payeeId", 0L);
        // payeeId defaults to 0L when absent. An explicit null or 0 shows a tip and leaves this
        // tab without a list.
        if(payeeId == null || Long.parseLong(payeeId.toString()) == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择收款人。", "BdFreeChoiceEdit_01", "bd-assistant-formplugin"));
            return;
        }
        // payeeType becomes both the list's bill form id and the entity expected on OK, so only
        // these two types are accepted.
        if(!StringUtils.equals("bd_supplier", payeeType) && !StringUtils.equals("bd_customer", payeeType)){
            this.getView().showTipNotification(ResManager.loadKDString("收款人类型必须为客户或者供应商。", "BdFreeChoiceEdit_02", "bd-assistant-formplugin"));
            return;
        }
        // 新建列表界面 控件的参数列表对象
        ListShowParameter listShowParameter = new ListShowParameter();
        // 设置列表的的单据标识
        listShowParameter.setBillFormId(payeeType);
        // The full custom parameters are passed on so CusOrSupAccountListPlugin can read
        // payeeType, systemName and showFields.
        listShowParameter.setCustomParams(customParams);
        // 设置列表 表单的元数据标识
        listShowParameter.setFormId(BD_FREE_CHOICE_LIST);
        // 在新的tab页显示
        listShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        // tagkey来区分
        listShowParameter.getOpenStyle().setTargetKey("entrybanktab");
        // 不允许多选
        listShowParameter.setMultiSelect(false);
        // 不显示标题
        listShowParameter.setShowTitle(false);
        // 为lookup
        listShowParameter.setLookUp(true);
        String listPluginName = CusOrSupAccountListPlugin.class.getName();
        listShowParameter.addCustPlugin(listPluginName);
        // 只显示当前收款人的数据，再加上传入的过滤条件
        List<QFilter> filters = new ArrayList<>(10);
        // 普通基础资料过滤
        filters.add(new QFilter("id", "=", payeeId));
        List<QFilter> customFilters = new ArrayList<>(10);
        // 根据传进参数的值来判断如何处理
        List<Object> cusOrSupFilters = (List<Object>) customParams.get("cusOrSupFilters");
        if (CollectionUtils.isNotEmpty(cusOrSupFilters)) {
            customFilters.addAll(cusOrSupFilters.stream().map(f -> QFilter.fromSerializedString(f.toString())).collect(Collectors.toList()));
        }
        // Unlike showBankInfo, there is no filterType switch here, so the payee id filter is
        // always kept.
        filters.addAll(customFilters);
        listShowParameter.getListFilterParameter().getQFilters().addAll(filters);
        listShowParameter.setCustomParam("comeFrom", "bd_freechoice");
        this.getView().showForm(listShowParameter);
    }

    // 监听事件 ：当前是因为需要实现点击确定按钮触发关闭后退回数据
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lowercased before comparison, so a control key in mixed case still matches
        // BTN_OK.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case BTN_OK:
                this.btnOk();
                break;
        }
    }

    /**
     * 获取entity类型，用于两个分包行之间写回区分
     *
     * @return 返回标识
     */
    private String getEntityName() {
        Tab tab = (Tab) this.getView().getControl("tabap");
        // 获取当前界面可见的tab页
        String activeTab = tab.getCurrentTab();
        String realEntity = null;
        // Maps the visible tab to the entity its selection must carry. Any other tab leaves
        // realEntity null.
        switch (activeTab) {
            case "accountbanktab":
                realEntity = "bd_accountbanks";// 银行账号
                break;
            case "entrybanktab":
                // 如果是账户信息，写回为单据的entity
                FormShowParameter fsp = this.getView().getFormShowParameter();
                // 获取传入的参数
                realEntity = (String) fsp.getCustomParam("payeeType");
                break;
            default:
                break;
        }
        return realEntity;
    }

    private void btnOk() {
        String realEntity = this.getEntityName();
        Tab tab = (Tab) this.getView().getControl("tabap");
        String activeTab = tab.getCurrentTab();
        IPageCache cache = this.getPageCache();
        // Only the entry written for the visible tab is read, so a selection made on the other tab
        // is ignored.
        String selectedData = cache.get("selected-" + activeTab);
        // 如果选中为空则提示选择数据
        if (StringUtils.isBlank(selectedData)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "BdFreeChoiceEdit_03", "bd-assistant-formplugin"));
            return;
        }
        // 反序列化json字符串
        Map<String, String> selectedDataMap = SerializationUtils.fromJsonString(selectedData, Map.class);
        String id = selectedDataMap.getOrDefault("selectdataid", "");
        String entity = selectedDataMap.getOrDefault("entity", "");
        // A selection whose entity differs from what the visible tab expects is rejected with the
        // same tip as an empty one.
        if (StringUtils.isBlank(id) || !StringUtils.equals(entity, realEntity)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "BdFreeChoiceEdit_03", "bd-assistant-formplugin"));
            return;
        }
        Map<String, Object> returnData = new HashMap<>(8);
        returnData.put("entity", entity);
        // The id is parsed to a long. The parent receives a map with exactly the keys "entity" and
        // "id".
        returnData.put("id", Long.parseLong(id));
        // 把选中数据回传给上一界面
        this.getView().returnDataToParent(returnData);
        // 关闭当前界面
        this.getView().close();
    }
}
