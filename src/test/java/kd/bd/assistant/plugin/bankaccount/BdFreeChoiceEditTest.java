/*
 * Opens the bd_freechoice form in the stub host with custom parameters and checks the bank account
 * and payee entry lists it shows, their columns, the tips and what OK returns. Account rows come
 * from three seeded bd_accountbanks records, while supplier and customer records get two
 * entry_bank rows each from save. The first test covers column layout, show fields and
 * tab-dependent selection; the second covers passed filters and payee type checks.
 */
package kd.bd.assistant.plugin.bankaccount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class BdFreeChoiceEditTest {

    @BeforeEach
    void reset() {
        Host.reset();
        // Only 622 is both status C and enabled; 633 and 644 are rows the default account listing
        // must leave out.
        save("bd_accountbanks", "bankaccountnumber", "622", "status", "C");
        save("bd_accountbanks", "bankaccountnumber", "633", "status", "A");
        save("bd_accountbanks", "bankaccountnumber", "644", "status", "C", "enable", false);
    }

    /**
     * Sets key/value pairs; entities whose name does not end in banks also get entry rows built
     * from their number, e.g. S1 gives S1A1 and S1A2.
     */
    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1]);
        if (!entity.endsWith("banks")) for (String a : new String[]{"A1", "A2"})
            o.getDynamicObjectCollection("entry_bank").addNew().set("bankaccount", o.getString("number") + a);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    static FormView open(Object... kv) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bd_freechoice");
        for (int i = 0; i < kv.length; i += 2) p.setCustomParam((String) kv[i], kv[i + 1]);
        return Host.open(p);
    }

    static List<String> keys(ListView l) {
        return l.getColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList());
    }

    @Test
    void picksTheActiveTabsChoice() {
        DynamicObject sup = save("bd_supplier", "number", "S1");
        save("bd_supplier", "number", "S2");
        // useOrgId is passed as the string 7 and read back as 7L below.
        FormView v = open("payeeType", "bd_supplier", "payeeId", sup.getPkValue(), "systemName", "cas", "useOrgId", "7",
                "showFields", new ArrayList<>(List.of("bankaccount", "bank.number", "currency.number")));
        ListView accounts = (ListView) v.getShownViews().get(0), entries = (ListView) v.getShownViews().get(1);

        assertEquals(1, accounts.getRows().size());
        assertEquals("622", accounts.getCellValue(0, "bankaccountnumber"));
        assertEquals(7L, ((ListShowParameter) accounts.getFormShowParameter()).getUseOrgId());
        assertEquals(List.of("bankaccountnumber", "name", "company.name", "bank.name", "bank.number", "company.number", "id"), keys(accounts));
        assertEquals("申请公司", ((ListColumn) accounts.getColumns().get(2)).getCaption().getLocaleValue());
        assertEquals("银行账号", ((ListColumn) entries.getColumns().get(1)).getCaption().getLocaleValue());
        // bankaccount from showFields is not repeated, while bank.number and currency.number are
        // appended before the id columns.
        assertEquals(List.of("bank.name", "bankaccount", "accountname", "currency.name", "isdefault_bank", "agentbank",
                "agentbankaccount", "bank.number", "currency.number", "id", "entry_bank.id"), keys(entries));
        // Indexes 8 to 10 are currency.number, id and entry_bank.id: the appended field has a
        // nonzero visibility and both id columns have zero.
        assertEquals(List.of(11, 0, 0), entries.getColumns().subList(8, 11).stream().map(IListColumn::getVisible).collect(Collectors.toList()));
        // Only S1's entries are listed, not S2's.
        assertEquals(List.of("S1A1", "S1A2"), List.of(entries.getCellValue(0, "bankaccount"), entries.getCellValue(1, "bankaccount")));

        // The first OK has no selection; the second has an entry row selected but the account tab
        // still active, so both only show the tip.
        v.click("btnok");
        entries.rowClick(1);
        v.click("btnok");
        assertEquals(List.of("请选择数据。", "请选择数据。"), v.getTips());
        ((Tab) v.getControl("tabap")).activeTab("entrybanktab");
        v.click("btnok");
        // Entry row 1 is S1A2, the row clicked earlier.
        long entryId = sup.getDynamicObjectCollection("entry_bank").get(1).getLong("id");
        assertEquals(Map.of("entity", "bd_supplier", "id", entryId), v.getReturnData());
        assertTrue(v.isClosed());
    }

    @Test
    void payeeChecksAndPassedFilters() {
        // No payee, filterType 1 and a serialized filter for account 633.
        FormView none = open("filterType", "1", "bankAccountFilters", List.of(new QFilter("bankaccountnumber", "=", "633").toSerializedString()));
        assertEquals(List.of("请先选择收款人。"), none.getTips());
        // Without a payee only the account list opens, and it shows 633, a status A account absent
        // from the default listing.
        assertEquals(1, none.getShownViews().size());
        ListView acc = (ListView) none.getShownViews().get(0);
        assertEquals("633", acc.getCellValue(0, "bankaccountnumber"));
        acc.rowClick(0);
        none.click("btnok");
        assertEquals(Map.of("entity", "bd_accountbanks", "id", acc.getRows().get(0).getPkValue()), none.getReturnData());

        // A bd_org payee is rejected, and again only the account list opens.
        FormView other = open("payeeType", "bd_org", "payeeId", 5L);
        assertEquals(List.of("收款人类型必须为客户或者供应商。"), other.getTips());
        assertEquals(1, other.getShownViews().size());

        FormView cus = open("payeeType", "bd_customer", "payeeId", save("bd_customer", "number", "C1").getPkValue());
        ListView entries = (ListView) cus.getShownViews().get(1);
        assertEquals(2, entries.getRows().size());
        // Customer entry lists have no agentbank column.
        assertFalse(keys(entries).contains("agentbank"));
    }
}
