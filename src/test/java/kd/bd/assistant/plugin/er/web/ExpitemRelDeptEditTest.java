/*
 * Tests "bd_expitemreldeptedit", the page that relates expense items to departments. reset builds
 * an org tree in structure view 1: R at the top, A and B under R, A1 under A, each with leaf flag
 * and "!"-joined long number. item saves an item with relation rows, and edit opens the page for
 * one item, in add-only mode when reldeptnew is set. The tests cover lazy tree loading and checks,
 * adding and deleting entry rows, and save in overwrite versus add mode, including children and
 * log entries.
 */
package kd.bd.assistant.plugin.er.web;

import static kd.bd.assistant.plugin.er.web.ExpenseItemListTest.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Settings;

public class ExpitemRelDeptEditTest {
    /**
     * Org ids; 1 is also the "org" parameter edit passes.
     */
    static final long R = 1, A = 2, A1 = 3, B = 4;

    @BeforeEach
    void reset() {
        Host.reset();
        org(R, "R", 0, "R", false);
        org(A, "A", R, "R!A", false);
        org(A1, "A1", A, "R!A!A1", true);
        org(B, "B", R, "R!B", true);
    }

    /**
     * Names are stored in two languages: with en_US the entry shows "Dept A", otherwise the tests
     * expect the zh_CN name "部门A".
     */
    static void org(long id, String number, long parent, String longNumber, boolean leaf) {
        LocaleString name = new LocaleString();
        name.put("zh_CN", "部门" + number);
        name.put("en_US", "Dept " + number);
        save("bos_org", "id", id, "number", number, "name", name);
        // Parent 0 marks R as the top node.
        save("bos_org_structure", "org", id, "view", 1L, "parent", parent, "longnumber", longNumber, "isleaf", leaf);
    }

    static long item(String number, long parent, long... orgs) {
        long id = save("er_expenseitemedit", "number", number, "parent", parent);
        for (long org : orgs) save("bd_expitemreldept", "expenseitem", id, "relorg", org);
        return id;
    }

    static FormView edit(long item, boolean addOnly) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bd_expitemreldeptedit");
        p.setCustomParam("expitems", List.of(item));
        p.setCustomParam("org", "1");
        if (addOnly) p.setCustomParam("reldeptnew", "true");
        return Host.open(p);
    }

    static Set<String> entry(FormView v) {
        return v.getModel().getEntryEntity("orgrelate").stream()
                .map(r -> r.getLong("orgid") + ":" + r.getString("orgnumber") + ":" + r.getString("orgname")).collect(Collectors.toSet());
    }

    static TreeView tree(FormView v) { return v.getControl("tree_allorg"); }

    @Test
    void opensOnOrgTree() {
        long e = item("E", 0, A, A1);
        RequestContext.get().setLang("en_US");
        FormView v = edit(e, false);
        // Only R and its direct children A and B are loaded at first; A1 appears only after A is
        // expanded.
        assertEquals(Set.of("1", "2", "4"), tree(v).getNodes().keySet());
        // E relates to A and A1: the entry lists both, but only A can be checked until A1 is
        // loaded.
        assertEquals(Set.of("2"), tree(v).getCheckedNodeIds());
        assertEquals(Set.of("2:A:Dept A", "3:A1:Dept A1"), entry(v));
        v.expandNode("tree_allorg", "2");
        // Expanding A checks the loaded child A1 that E relates to.
        assertEquals(Set.of("2", "3"), tree(v).getCheckedNodeIds());
        v = edit(e, false);
        // Unchecking A before expanding leaves A1 unchecked after expanding.
        v.checkNode("tree_allorg", "2", false);
        v.expandNode("tree_allorg", "2");
        assertEquals(Set.of(), tree(v).getCheckedNodeIds());
        // In add-only mode the page starts with no existing relations in the entry or the tree.
        v = edit(e, true);
        assertEquals(Set.of(), tree(v).getCheckedNodeIds());
        assertEquals(Set.of(), entry(v));
        v.expandNode("tree_allorg", "2");
        assertEquals(Set.of(), tree(v).getCheckedNodeIds());
    }

    @Test
    void addDeleteClear() {
        FormView v = edit(item("E", 0), false);
        tree(v).selectNodes("2", "4");
        // Adding A also brings its descendant A1. entry returns a set, but deleting two rows
        // leaves one, so the second click added no duplicates.
        v.click("btn_add");
        v.click("btn_add");
        assertEquals(Set.of("2:A:部门A", "3:A1:部门A1", "4:B:部门B"), entry(v));
        ((EntryGrid) v.getControl("orgrelate")).selectRows(0, 1);
        v.click("btn_del");
        assertEquals(1, entry(v).size());
        v.click("btn_delall");
        assertEquals(Set.of(), entry(v));
    }

    @Test
    void saveOverwriteOrAdd() {
        long e1 = item("E1", 0, A, B), e2 = item("E2", e1, A);
        FormView v = edit(e1, false);
        ((EntryGrid) v.getControl("orgrelate")).selectRows(v.getModel().getEntryEntity("orgrelate").get(0).getLong("orgid") == A ? 0 : 1);
        v.click("btn_del");
        // Overwrite mode replaces the relations of E1 and also of its child E2 (E2-A becomes
        // E2-B), and sets E2's haverelorg.
        v.itemClick("toolbar", "bar_save");
        assertEquals(Set.of("E1-B", "E2-B"), relations());
        assertEquals(List.of("保存成功"), v.getSuccesses());
        assertTrue(ExpenseItemListTest.flag(e2));
        // Add mode keeps the existing rows and adds A with its descendant A1 to E1 and to E2.
        v = edit(e1, true);
        tree(v).selectNodes("2");
        v.click("btn_add");
        v.itemClick("toolbar", "bar_save");
        assertEquals(Set.of("E1-B", "E2-B", "E1-A", "E2-A", "E1-A1", "E2-A1"), relations());
        // One log per save: the first describes an overwrite ("覆盖"), the second an add ("添加").
        assertEquals(List.of("费用项目关联部门覆盖", "费用项目添加关联部门"),
                Settings.LOGS.stream().map(l -> l.getOpDescription()).collect(Collectors.toList()));
        AppLogInfo log = Settings.LOGS.get(1);
        assertEquals(List.of(1L, 100000L, "bd_expitemreldeptedit", "保存"),
                List.of(log.getUserID(), log.getOrgID(), log.getBizObjID(), log.getOpName()));
        assertNotNull(log.getOpTime());
        v.itemClick("toolbar", "bar_cancel");
        assertTrue(v.isClosed());
    }

    /**
     * Every stored relation as "itemNumber-orgNumber".
     */
    static Set<String> relations() {
        return QueryServiceHelper.query("bd_expitemreldept", "expenseitem.number n,relorg.number o", null).stream()
                .map(r -> r.getString("n") + "-" + r.getString("o")).collect(Collectors.toSet());
    }
}
