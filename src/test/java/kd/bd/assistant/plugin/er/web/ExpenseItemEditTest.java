/*
 * Tests the expense item form "er_expenseitemedit": numbering under a parent, ticking related bill
 * types in billtypeentry, the icon and bill-type pages it opens, and what save writes. reset seeds
 * bill types B1 (bizappid 7), B2 and a disabled B3, plus item 01 at level 3 with ctrlstrategy "5"
 * and one er_expenseitembill row linking 01 to B1. newUnder01 reaches the form through the list's
 * "new" with node 01 selected; open loads a stored item, or a new one when given null. ticked
 * reads the ticks from the form and related reads the stored relations.
 */
package kd.bd.assistant.plugin.er.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

public class ExpenseItemEditTest {
    /**
     * Primary keys of B1, B2 and item 01, set in reset for each test.
     */
    private long bt1, bt2, item01;

    @BeforeEach
    void reset() {
        Host.reset();
        bt1 = save("er_billtype", "number", "B1", "bizappid", 7L);
        bt2 = save("er_billtype", "number", "B2");
        // Disabled, so the entry is expected to list only B1 and B2.
        save("er_billtype", "number", "B3", "enable", false);
        // Level 3 leads to level 4 for a saved child; ctrlstrategy "5" is expected to pass to a
        // child.
        item01 = save("er_expenseitemedit", "number", "01", "level", 3, "ctrlstrategy", "5");
        save("er_expenseitembill", "expenseitem", item01, "billtype", bt1);
    }

    /**
     * Same alternating key/value helper, but returns the pk cast to Long, so it fails for an
     * entity whose pk is not a Long.
     */
    public static long save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1]);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return (Long) o.getPkValue();
    }

    private static FormView open(Object pk) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("er_expenseitemedit");
        p.setPkId(pk);
        return Host.open(p);
    }

    /** "New" on the item list with node 01 selected. */
    private FormView newUnder01() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("er_expenseitemedit");
        ListView list = Host.open(p);
        list.selectNode(item01);
        list.invokeOperation("new");
        // The new item form is the first view the list shows.
        return list.getShownViews().get(0);
    }

    /**
     * Pks of the bill types whose row has setrelate ticked.
     */
    private static Set<Object> ticked(FormView v) {
        return v.getModel().getEntryEntity("billtypeentry").stream().filter(r -> r.getBoolean("setrelate"))
                .map(r -> r.getDynamicObject("billtype").getPkValue()).collect(Collectors.toSet());
    }

    private static Set<Object> related(Object item) {
        return QueryServiceHelper.query("er_expenseitembill", "billtype", new QFilter("expenseitem", "=", item).toArray())
                .stream().map(r -> r.get("billtype")).collect(Collectors.toSet());
    }

    @Test
    void openingShowsNumberAndTicksRelatedBillTypes() {
        FormView child = newUnder01();
        // A new child gets its parent's number plus a dot, and starts with its parent's relation
        // to B1 ticked.
        assertEquals("01.", child.getModel().getValue("number"));
        assertEquals(2, child.getModel().getEntryRowCount("billtypeentry"));
        assertEquals("7", child.getModel().getValue("bizappid", 0));
        assertEquals(Set.of(bt1), ticked(child));

        long item = save("er_expenseitemedit", "number", "02");
        save("er_expenseitembill", "expenseitem", item, "billtype", bt2);
        // A stored item ticks its own relations (B2), and a copy keeps them.
        FormView stored = open(item);
        assertEquals(Set.of(bt2), ticked(stored));
        stored.invokeOperation("copy");
        assertEquals(Set.of(bt2), ticked(stored.getShownViews().get(0)));

        // Item 01.05 has no relations of its own; its copy is expected to tick B1, the relation of
        // its parent 01.
        FormView unrelated = open(save("er_expenseitemedit", "number", "01.05", "parent", item01));
        unrelated.invokeOperation("copy");
        assertEquals(Set.of(bt1), ticked(unrelated.getShownViews().get(0)));
    }

    @Test
    void numberEditSetsParentOrIsRefused() {
        FormView v = open(null);
        // Typing "01.02" is expected to set parent to item 01 and copy its ctrlstrategy.
        v.getModel().setValue("number", "01.02");
        assertEquals(item01, ((DynamicObject) v.getModel().getValue("parent")).getPkValue());
        assertEquals("5", v.getModel().getValue("ctrlstrategy"));
        // No item is numbered "09", so the edit is refused and the number reverts to "01.02" with
        // "父节点不存在" (parent does not exist).
        v.getModel().setValue("number", "09.01");
        assertEquals("01.02", v.getModel().getValue("number"));
        // A blank number is refused with "编码不能为空" (number must not be empty).
        v.getModel().setValue("number", " ");
        assertEquals(List.of("父节点不存在，请重新设置。", "编码不能为空"), v.getErrors());

        // Choosing a parent resets the number to that parent's number plus a dot.
        v.getModel().setValue("parent", save("er_expenseitemedit", "number", "07"));
        assertEquals("07.", v.getModel().getValue("number"));
    }

    @Test
    void iconAndBillTypePagesReturnToTheItem() {
        FormView v = newUnder01();
        v.click("expenseitemicon");
        FormView pic = v.getShownViews().get(0);
        assertEquals("er_expenseitempic", pic.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, pic.getFormShowParameter().getOpenStyle().getShowType());
        // The first icon page returns a path; the second is closed without returning data and
        // leaves the icon unchanged.
        pic.returnDataToParent("/icons/a.png");
        pic.close();
        v.click("expenseitemicon");
        v.getShownViews().get(1).close();
        assertEquals("/icons/a.png", v.getModel().getValue("expenseitemicon"));

        // The bill-type list opens in a new main tab; B4 added while it is open appears after it
        // closes, giving 3 rows with the B1 tick kept.
        v.click("editbilltype");
        FormView list = v.getShownViews().get(2);
        assertEquals("er_billtype", ((ListShowParameter) list.getFormShowParameter()).getBillFormId());
        assertEquals(ShowType.MainNewTabPage, list.getFormShowParameter().getOpenStyle().getShowType());
        save("er_billtype", "number", "B4");
        list.close();
        assertEquals(3, v.getModel().getEntryRowCount("billtypeentry"));
        assertEquals(Set.of(bt1), ticked(v));
    }

    @Test
    void saveSetsIconLevelAndReplacesRelations() {
        FormView v = newUnder01();
        // Saving "01.01" is expected to store level 4 (parent level 3 + 1), a default icon, and
        // relations equal to the ticked rows.
        v.getModel().setValue("number", "01.01");
        assertTrue(v.invokeOperation("save").isSuccess());
        Object pk = v.getModel().getDataEntity().getPkValue();
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(pk, "er_expenseitemedit");
        assertEquals(4, saved.getInt("level"));
        assertEquals("/icons/mobile/shortcut_entrance/icon_more_80_80.png,#fffff", saved.getString("expenseitemicon"));
        assertEquals(Set.of(bt1), related(pk));

        // Inverts every tick (B1 off, B2 on); after save only B2 remains, so save replaces the
        // relations rather than adding to them.
        v.getModel().getEntryEntity("billtypeentry").forEach(r -> r.set("setrelate", !r.getBoolean("setrelate")));
        v.invokeOperation("save");
        assertEquals(Set.of(bt2), related(pk));

        // A number without a dot has no parent and is stored at level 1.
        FormView top = open(null);
        top.getModel().setValue("number", "03");
        top.invokeOperation("save");
        assertEquals(1, BusinessDataServiceHelper.loadSingle(top.getModel().getDataEntity().getPkValue(),
                "er_expenseitemedit").getInt("level"));
    }
}
