/*
 * Tests the expense item list "er_expenseitemedit". It covers the toolbar checks before relation
 * pages open, bar_updateallhaverelorg, list and tree filtering, and which pages each relation
 * operation opens with which parameters. reset seeds orgs ORG and 7, and item saves items created
 * by ORG. OptionSpy is added to the list as a custom plugin; it copies the createorg option of an
 * operation into the static option field, which the test reads after multimodify.
 */
package kd.bd.assistant.plugin.er.web;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

public class ExpenseItemListTest {
    /**
     * Creator org for item(); the relation pages are expected to receive it as the "org"
     * parameter, while items created by org 7 are refused.
     */
    static final long ORG = 100000L;
    static final String TB = "toolbarap";
    /**
     * Static because OptionSpy is registered by class name, so the test holds no reference to the
     * plugin instance.
     */
    static String option;

    public static class OptionSpy extends AbstractFormPlugin {
        @Override
        public void afterDoOperation(AfterDoOperationEventArgs e) {
            // The cast assumes the operation's source is a Donothing; here it runs after
            // multimodify.
            option = ((Donothing) e.getSource()).getOption().getVariableValue("createorg");
        }
    }

    @BeforeEach
    void reset() {
        Host.reset();
        // Both org ids must exist as bos_org rows before items refer to them.
        for (long id : new long[]{ORG, 7L}) save("bos_org", "id", id);
    }

    static long save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1]);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return (Long) o.getPkValue();
    }

    static long item(String number, long parent) {
        return save("er_expenseitemedit", "number", number, "parent", parent, "createorg", ORG);
    }

    static boolean flag(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "er_expenseitemedit").getBoolean("haverelorg");
    }

    static ListView open(ListShowParameter p) {
        p.setBillFormId("er_expenseitemedit");
        return Host.open(p);
    }

    static List<String> numbers(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void relationButtonChecks() {
        item("B", 0);
        long a = item("A", 0), other = save("er_expenseitemedit", "number", "C", "createorg", 7L);
        ListView list = open(new ListShowParameter());
        // Rows are expected in number order, not insertion order (B was saved first).
        assertEquals(List.of("A", "B", "C"), numbers(list.getRows()));
        // With nothing selected the check gives "请选择数据。" (select data).
        list.itemClick(TB, "bar_relcenter");
        list.selectRows(other);
        // C was created by org 7, so it is refused with "不能修改非本组织创建的数据。" (cannot modify data
        // created by another org).
        list.itemClick(TB, "bar_setrelation");
        List<Object[]> rows = new ArrayList<>();
        // Adds 1000 children of A straight into the table (ids 9001 to 10000), so A plus its
        // children number 1001, one over the 1000 limit the tip reports.
        for (long i = 1; i <= 1000; i++) rows.add(new Object[]{9000 + i, a});
        DB.executeBatch(DBRoute.basedata, "INSERT INTO t_er_expenseitem(fid,fparent) VALUES (?,?)", rows);
        list.selectRows(a);
        list.itemClick(TB, "bar_reldept");
        assertEquals(List.of("请选择数据。", "不能修改非本组织创建的数据。",
                "所选费用项目及其子级费用项目数量不能超过1000个，当前为1001个，请重新选择。"), list.getTips());
        // None of the three refused clicks opens a page or asks for confirmation.
        assertTrue(list.getShownViews().isEmpty() && list.getConfirms().isEmpty());
    }

    @Test
    void updateAllHaveRelOrg() {
        long a = item("A", 0), b = item("B", 0);
        ListView list = open(new ListShowParameter());
        list.itemClick(TB, "bar_updateallhaverelorg");
        // With no relation rows the update reports no success message.
        assertTrue(list.getSuccesses().isEmpty());
        save("bd_expitemreldept", "expenseitem", a, "relorg", 7L);
        list.itemClick(TB, "bar_updateallhaverelorg");
        assertEquals(List.of("update all expenseitem haverelorg success."), list.getSuccesses());
        // Only A has a bd_expitemreldept row, so only A's haverelorg flag turns true.
        assertTrue(flag(a));
        assertFalse(flag(b));
    }

    @Test
    void filtersAndTreeAncestors() {
        long a = item("A", 0), a1 = item("A1", a);
        item("A11", a1);
        item("B", 0);
        // Disabled, so the "A%" pre-filter is expected to leave A2 out; B does not match the
        // pattern.
        save("er_expenseitemedit", "number", "A2", "parent", a, "enable", false);
        ListShowParameter p = new ListShowParameter();
        p.setCustomParam("preFilters", new QFilter("number", "like", "A%").toSerializedString());
        p.setCustomParam("WFCONDITION", true);
        assertEquals(List.of("A", "A1", "A11"), numbers(open(p).getRows()));
        p = new ListShowParameter();
        p.getListFilterParameter().getQFilters().add(new QFilter("number", "=", "A11"));
        // The filter matches only A11, but the tree is expected to include its ancestors A and A1.
        assertEquals(List.of("A", "A1", "A11"), numbers(open(p).getTreeModel().getNodes()));
    }

    @Test
    void operationsOpenPages() {
        long a = item("A", 0);
        ListShowParameter p = new ListShowParameter();
        p.addCustPlugin(OptionSpy.class.getName());
        ListView list = open(p);
        list.selectRows(a);
        // bar_reldept first asks for confirmation, and the page opens only after Yes.
        list.itemClick(TB, "bar_reldept");
        assertEquals(1, list.getConfirms().size());
        list.answerConfirm(MessageBoxResult.Yes);
        for (String bar : new String[]{"bar_reldeptnew", "bar_viewreldept", "bar_relcenter"}) list.itemClick(TB, bar);
        list.invokeOperation("viewrelcenter");
        List<FormView> shown = list.getShownViews();
        // Expected order: bar_reldept, bar_reldeptnew (with reldeptnew "true"), bar_viewreldept,
        // bar_relcenter, then operation viewrelcenter.
        assertEquals(List.of("bd_expitemreldeptedit", "bd_expitemreldeptedit", "bd_expitemreldeptview", "bd_expitemrelcenteredit",
                "bd_expitemrelcenterview"), shown.stream().map(v -> v.getFormShowParameter().getFormId()).collect(Collectors.toList()));
        for (FormView v : shown) {
            // Every page gets the selected ids as "expitems" and the creator org as the string
            // "100000".
            assertEquals(List.of(a), v.getFormShowParameter().getCustomParam("expitems"));
            assertEquals("100000", v.getFormShowParameter().getCustomParam("org"));
        }
        assertEquals("true", shown.get(1).getFormShowParameter().getCustomParam("reldeptnew"));
        list.itemClick(TB, "bar_setrelation");
        // The sixth shown view; closing it is expected to refresh the list so that B, saved
        // meanwhile, appears.
        FormView setting = shown.get(5);
        assertEquals("er_expenseitem_setting", setting.getFormShowParameter().getFormId());
        item("B", 0);
        setting.close();
        assertEquals(List.of("A", "B"), numbers(list.getRows()));
        list.selectRows();
        // multimodify with no selection shows no tip; with A selected it shows "执行完成" (done) and
        // passes createorg "100000" to the operation.
        list.invokeOperation("multimodify");
        assertTrue(list.getTips().isEmpty());
        list.selectRows(a);
        list.invokeOperation("multimodify");
        assertEquals(List.of("执行完成"), list.getTips());
        assertEquals("100000", option);

        long u = save("er_expenseitemedit", "number", "U", "createorg", ORG, "useorg", 7L);
        // With the list filtered to use org 7, the relation page is expected to get org "7"
        // instead of the creator org.
        list.setControlFilter("useorg.id", 7L);
        assertEquals(List.of("U"), numbers(list.getRows()));
        list.selectRows(u);
        list.itemClick(TB, "bar_reldept");
        list.answerConfirm(MessageBoxResult.Yes);
        shown = list.getShownViews();
        assertEquals("7", shown.get(shown.size() - 1).getFormShowParameter().getCustomParam("org"));
    }
}
