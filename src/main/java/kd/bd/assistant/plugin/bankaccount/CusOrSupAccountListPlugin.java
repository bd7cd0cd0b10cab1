/*
 * Drives the customer or supplier tab of the selector form. afterCreateNewData builds the list of
 * bank entry fields to show and stores it, with payeeType and comeFrom, in the page cache.
 * createListColumns rebuilds the columns from that cache against the payee entity's metadata. A
 * custom data provider replaces each row's id with its bank entry id. When the form was opened
 * with comeFrom "bd_freechoice", a click writes the first selected row's key and the payee type
 * into the parent page cache under "selected-entrybanktab".
 */
package kd.bd.assistant.plugin.bankaccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.assistant.helper.BankInfoDynamicListExtHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Describe 分录银行账号插件
 */
public class CusOrSupAccountListPlugin extends AbstractListPlugin implements CreateListColumnsListener,
        RowClickEventListener {

    /**
     * 过滤掉分包行id = 0的数据
     *
     * @param e 过滤事件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // The condition is appended to the event's filter list, so it applies alongside the payee
        // id filter and the caller filters.
        qFilters.add(new QFilter("entry_bank.id", "!=", 0L));
    }

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        // Registering here is what makes createListColumns run for this list.
        billList.addCreateListColumnsListener(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // 获取传入的参数
        Map<String, Object> customParams = fsp.getCustomParams();
        String payeeType = (String) customParams.getOrDefault("payeeType", "");
        String systemName = (String) customParams.getOrDefault("systemName", "");
        List<Object> customShowFields = (List<Object>) customParams.get("showFields");
        List<String> showFields = new ArrayList<>(16);
        // Suppliers get agentbank and agentbankaccount as two extra columns. Customers get only
        // the five shared fields.
        if (StringUtils.equals("bd_supplier", payeeType)) {
            showFields.add("bank.name");
            showFields.add("bankaccount");
            showFields.add("accountname");
            showFields.add("currency.name");
            // 供应商额外显示代理行及代理行账号
            showFields.add("isdefault_bank");
            showFields.add("agentbank");
            showFields.add("agentbankaccount");
        } else {
            showFields.add("bank.name");
            showFields.add("bankaccount");
            showFields.add("accountname");
            showFields.add("currency.name");
            showFields.add("isdefault_bank");
        }
        // 判断是供应商还是客户，取不同系统参数
        if (StringUtils.equals(payeeType, "bd_supplier")) {
            // The helper receives the list itself and may append fields according to systemName.
            BankInfoDynamicListExtHelper.setShowFieldsForSupplierBankInfo(systemName, showFields);
        } else {
            BankInfoDynamicListExtHelper.setShowFieldsForCustomerBankInfo(systemName, showFields);
        }
        if (CollectionUtils.isNotEmpty(customShowFields)) {
            // Caller fields already present are removed before appending, so no column is added
            // twice. removeIf changes the list held in the custom parameters.
            customShowFields.removeIf(showFields::contains);
            showFields.addAll(customShowFields.stream().map(Object::toString).collect(Collectors.toList()));
        }
        // 字段标识加上分录前缀entry_bank
        showFields = showFields.stream().map(f -> "entry_bank." + f).collect(Collectors.toList());
        showFields.add("id");
        showFields.add("entry_bank.id");
        String comeFrom = (String) fsp.getCustomParam("comeFrom");
        this.getPageCache().put("comeFrom", comeFrom);
        // Fields are joined with commas and split again in createListColumns, so a field key must
        // not contain a comma.
        this.getPageCache().put("showFields", String.join(",", showFields));
        this.getPageCache().put("payeeType", payeeType);
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        String fields = this.getPageCache().get("showFields");
        // This relies on afterCreateNewData having stored "showFields" and "payeeType" first.
        List<String> showFields = Arrays.stream(fields.split(",")).collect(Collectors.toList());
        String payeeType = this.getPageCache().get("payeeType");
        List<IListColumn> listColumns = args.getListColumns();
        // 清掉默认生成的列表
        listColumns.clear();
        // 获取实体的全部字段
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(payeeType);
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        int index = 0;
        for (String fieldKey : showFields) {
            // Example: "entry_bank.bank.name" gives ["bank", "name"], and "bank" is looked up
            // among the payee entity's fields. Keys whose first segment is missing get no column.
            String[] split = fieldKey.replaceAll("entry_bank\\.", "").split("\\.");
            if (!allFields.containsKey(split[0])) {
                continue;
            }
            IDataEntityProperty property = allFields.get(split[0]);
            if (property == null) {
                continue;
            }
            // The caption comes from the first segment's property, so "bank.name" is captioned
            // with the bank field's display name.
            String columnDisplayName = property.getDisplayName().getLocaleValue();
            // 生成列添加到集合
            listColumns.add(this.createListColumn(fieldKey, columnDisplayName, index++));
        }
        // 给列表添加id字段
        listColumns.add(this.createListColumn("id", "id", index++));
        // Both id columns are appended last and hidden by createListColumn.
        listColumns.add(this.createListColumn("entry_bank.id", "entry_bank.id", index++));
        args.setListColumns(listColumns);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Swapping in the provider below changes which id each list row carries.
        args.setListDataProvider(new BankListDataProvider());
    }

    static class BankListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            // Each row's id is overwritten with its bank entry id, so a selection identifies the
            // entry row rather than the payee record.
            rows.forEach(row -> row.set("id", row.get("entry_bank.id")));
            return rows;
        }
    }

    // 表格双击事件
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        String comeFrom = this.getPageCache().get("comeFrom");
        if (StringUtils.equals(comeFrom, "bd_freechoice")) {
            this.returnListSelectData();
            // Cancelling stops the list's default double-click handling once the selection has
            // been recorded.
            evt.setCancel(true);
        }
    }

    // 控件单击行时发生
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        String comeFrom = this.getPageCache().get("comeFrom");
        if (StringUtils.equals(comeFrom, "bd_freechoice")) {
            // A single click already records the selection, so OK works without a double click.
            this.returnListSelectData();
        }
    }

    private ListColumn createListColumn(String key, String caption, int colIndex) {
        ListColumn col = new ListColumn();
        boolean isEntry = key.contains("entry_bank");
        String fieldName = key;
        // 分录字段列表数据标识需要去除前缀
        key = (isEntry && !StringUtils.equals(key, "entry_bank.id")) ? key.replaceAll("entry_bank\\.", "") : key;
        if (isEntry) {
            col.setEntityName("entry_bank");
        }
        col.setFieldName(fieldName);
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        col.setSeq(colIndex);
        // id 为隐藏字段
        if (StringUtils.equals("id", key) || StringUtils.equals("entry_bank.id", key)) {
            col.setVisible(0);
        } else {
            col.setVisible(11);
        }

        return col;
    }

    private void returnListSelectData() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Only the first selected row is used. With nothing selected, the id becomes 0 and the
        // entity null.
        long selectDataId = selectedRows.size() == 0 ? 0 : Long.parseLong(selectedRows.get(0).getPrimaryKeyValue().toString());
        String entity = selectedRows.size() == 0 ? null : this.getPageCache().get("payeeType");
        // Writes into the parent view's cache, which BdFreeChoiceEdit.btnOk reads, so this list
        // must be opened from a parent form.
        IPageCache parentCache = this.getView().getParentView().getPageCache();
        Map<String, String> cacheData = new HashMap<>(8);
        cacheData.put("selectdataid", selectDataId + "");
        cacheData.put("entity", entity);
        // The key must match "selected-" plus the "entrybanktab" target key set by
        // BdFreeChoiceEdit.
        parentCache.put("selected-entrybanktab", SerializationUtils.toJsonString(cacheData));
    }
}
