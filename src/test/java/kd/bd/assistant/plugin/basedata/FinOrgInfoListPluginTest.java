/*
 * Opens the bd_finorginfo list in the stub host over four seeded institutions. It checks the
 * missing bank category prompt, refresh behaviour, city filters, the bank import pickers and the
 * lookup-mode return. Rows are compared as number-plus-name strings in display order.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Settings;

class FinOrgInfoListPluginTest {
    DynamicObject bank;

    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1]);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    static ListView open(boolean lookUp) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("bd_finorginfo");
        p.setLookUp(lookUp);
        return Host.open(p);
    }

    /**
     * For example, number 02 and name a give 02a.
     */
    static List<String> rows(ListView v) {
        return v.getRows().stream().map(r -> r.getString("number") + r.getString("name")).collect(Collectors.toList());
    }

    @BeforeEach
    void seed() {
        Host.reset();
        // Three records share this type 0 object; 01c gets a separate type 1 object.
        bank = save("bd_finorgtype", "type", "0");
        save("bd_finorginfo", "number", "02", "name", "b", "finorgtype", bank);
        save("bd_finorginfo", "number", "02", "name", "a", "finorgtype", bank, "bank_cate", save("bd_bankcgsetting", "number", "1"));
        save("bd_finorginfo", "number", "01", "name", "c", "finorgtype", save("bd_finorgtype", "type", "1"));
        save("bd_finorginfo", "number", "03", "name", "d", "finorgtype", bank, "enable", false);
    }

    @Test
    void asksOnceForMissingBankCategoriesUntilRefresh() {
        ListView v = open(false);
        // Ordered by number, then by name within the two 02 records.
        assertEquals(List.of("01c", "02a", "02b", "03d"), rows(v));
        // The count is 1: answering Yes leaves only 02b, so the disabled 03d and the type 1 record
        // 01c are not counted.
        assertTrue(v.getConfirms().get(0).startsWith("1条合作金融机构没有维护“银行类别”"));

        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("02b"), rows(v));
        // The refresh operation does not ask again, but the toolbar refresh button does.
        v.invokeOperation("refresh");
        assertEquals(1, v.getConfirms().size());
        v.itemClick("toolbarap", "tblrefresh");
        assertEquals(2, v.getConfirms().size());

        // Both the city column filter and the city F7 are limited to level 2, while other columns
        // get no filter.
        assertEquals("[level = 2]", v.filterColumnSetFilter("city.number").toString());
        assertEquals("[level = 2]", v.filterContainerF7("city.id").toString());
        assertEquals(List.of(), v.filterColumnSetFilter("number"));
    }

    @Test
    void importPickerAndCategoryList() {
        // One bd_bebank row, so each picker has a row 0.
        save("bd_bebank", "number", "B1");
        ListView v = open(false);
        v.invokeOperation("batchresin");
        // The refused call opens no view, so shown view 0 below is the picker from the next call.
        assertEquals(List.of("请先设置编码规则。"), v.getTips());
        Settings.CODE_RULES.add("bd_finorginfo");
        v.invokeOperation("batchresin");
        v.invokeOperation("singleresin");
        v.invokeOperation("showbankcate");
        ListShowParameter m = (ListShowParameter) v.getShownViews().get(0).getFormShowParameter();
        StyleCss css = m.getOpenStyle().getInlineStyleCss();
        // The batch picker is multi-select, carries resin=true and opens at 1440 by 650 pixels.
        assertEquals(List.of("bd_bebank", true, true, "1440px", "650px"),
                List.of(m.getBillFormId(), m.isMultiSelect(), m.getCustomParam("resin"), css.getWidth(), css.getHeight()));
        ListView single = (ListView) v.getShownViews().get(1);
        assertEquals(false, ((ListShowParameter) single.getFormShowParameter()).isMultiSelect());
        assertEquals("bd_bankcgsetting", ((ListShowParameter) v.getShownViews().get(2).getFormShowParameter()).getBillFormId());

        save("bd_finorginfo", "number", "04", "name", "e", "finorgtype", bank);
        // Picking in the single picker refreshes the list, so 04e, saved after the list opened,
        // now shows.
        single.rowDoubleClick(0);
        assertEquals(List.of("01c", "02a", "02b", "03d", "04e"), rows(v));

        ListView lookUp = open(true);
        // Lookup mode never asks about bank categories.
        assertEquals(List.of(), lookUp.getConfirms());
        lookUp.invokeOperation("singleresin");
        ((ListView) lookUp.getShownViews().get(0)).rowDoubleClick(0);
        // In lookup mode, picking closes the list and returns a one-item list.
        assertTrue(lookUp.isClosed());
        assertEquals(1, ((List<?>) lookUp.getReturnData()).size());
    }
}
