/*
 * Drives the bank account tab of the selector form. afterCreateNewData stores a fixed field list,
 * plus fields appended by a helper according to systemName, in the page cache along with comeFrom.
 * createListColumns turns that list into columns checked against bd_accountbanks metadata. When
 * the form was opened with comeFrom "bd_freechoice", a row click or double click writes the first
 * selected row's id and the entity "bd_accountbanks" into the parent's cache under
 * "selected-accountbanktab", which the selector's OK button reads.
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
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 银行账户档案
 */
public class InternalBankAccountListPlugin extends AbstractListPlugin implements CreateListColumnsListener,
        RowClickEventListener {

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        // Registering here is what makes createListColumns run for this list.
        billList.addCreateListColumnsListener(this);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        String comeFrom = this.getPageCache().get("comeFrom");
        if (StringUtils.equals(comeFrom, "bd_freechoice")) {
            // A single click already records the selection, so OK works without a double click.
            this.returnListSelectData();
        }
    }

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

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // 获取传入的参数
        Map<String, Object> customParams = fsp.getCustomParams();
        // systemName defaults to an empty string and is passed to the helper as is.
        String systemName = (String) customParams.getOrDefault("systemName", "");
        List<String> showFields = new ArrayList<>(16);
        showFields.add("bankaccountnumber");
        showFields.add("name");
        showFields.add("company.name");
        showFields.add("openorg.name");
        showFields.add("bank.name");
        showFields.add("currency.name");
        showFields.add("acctproperty.name");
        showFields.add("acctstatus");
        showFields.add("acctstyle");
        showFields.add("accttype");
        showFields.add("opendate");
        showFields.add("iselecpayment");
        showFields.add("modifier.name");
        showFields.add("modifytime");
        // 按系统名称追加显示字段
        BankInfoDynamicListExtHelper.setShowFieldsForAccountBank(systemName, showFields);
        // "id" is appended after the helper's fields, so it stays the last key in the cached list.
        showFields.add("id");
        String comeFrom = (String) fsp.getCustomParam("comeFrom");
        this.getPageCache().put("comeFrom", comeFrom);
        // Fields are joined with commas and split again in createListColumns, so a field key must
        // not contain a comma.
        this.getPageCache().put("showFields", String.join(",", showFields));
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        String fields = this.getPageCache().get("showFields");
        List<String> showFields = Arrays.stream(fields.split(",")).collect(Collectors.toList());
        List<IListColumn> listColumns = args.getListColumns();
        // 清掉默认生成的列表
        listColumns.clear();
        // 获取实体的全部字段
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bd_accountbanks");
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        int index = 0;
        for (String fieldKey : showFields) {
            // Example: "company.name" gives ["company", "name"], and "company" is looked up in
            // bd_accountbanks. Keys whose first segment is missing are skipped. No prefix is
            // stripped because these are header fields.
            String[] split = fieldKey.split("\\.");
            if (!allFields.containsKey(split[0])) {
                continue;
            }
            IDataEntityProperty property = allFields.get(split[0]);
            if (property == null) {
                continue;
            }
            // The caption comes from the first segment's property, so "company.name" is captioned
            // with the company field's display name.
            String columnDisplayName = property.getDisplayName().getLocaleValue();
            // 生成列添加到集合
            listColumns.add(this.createListColumn(fieldKey, columnDisplayName, index++));
        }
        // 给列表添加id字段
        listColumns.add(this.createListColumn("id", "id", index++));
        args.setListColumns(listColumns);
    }

    private ListColumn createListColumn(String key, String caption, int colIndex) {
        ListColumn col = new ListColumn();
        col.setFieldName(key);
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        col.setSeq(colIndex);
        // id 为隐藏字段
        if (StringUtils.equals("id", key)) {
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
        String entity = selectedRows.size() == 0 ? null : "bd_accountbanks";
        // Writes into the parent view's cache, so this list must be opened from a parent form.
        IPageCache parentCache = this.getView().getParentView().getPageCache();
        Map<String, String> cacheData = new HashMap<>(8);
        cacheData.put("selectdataid", selectDataId + "");
        cacheData.put("entity", entity);
        // The key must match "selected-" plus the "accountbanktab" target key set by
        // BdFreeChoiceEdit.
        parentCache.put("selected-accountbanktab", SerializationUtils.toJsonString(cacheData));
    }
}
