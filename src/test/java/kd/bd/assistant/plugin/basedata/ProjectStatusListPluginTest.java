/*
 * Tests the project status list, its F7 lookups and its permission link column against the stub
 * host. Before each test, seed resets the host and saves two project kinds, a general status S0
 * with no kind, S1 under K1, S2 under K2, and a project P1 grouped under K2. The static save
 * helper is also imported by the permission edit test. list opens a list bound to
 * bd_projectstatus, and numbers gathers row numbers into a set, so comparisons ignore order.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Settings;

class ProjectStatusListPluginTest {
    /**
     * Seeded records reused by the assertions. k1 narrows the kind-bill F7 to S1, project (grouped
     * under K2) narrows the project-bill F7 to S2, and general is the kind-less status that the
     * permission record points to.
     */
    DynamicObject k1, k2, general, project;

    /**
     * Creates the entity, sets the alternating key/value pairs and saves it. kv must have even
     * length with String keys at even indexes: an odd length throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1]);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * Sets the form id on the given parameter and opens it. The return type is inferred from the
     * assignment, so a call nested inside an expression (as with bos_org below) needs an explicit
     * cast.
     */
    static <T> T open(String formId, BillShowParameter p) {
        p.setFormId(formId);
        return Host.open(p);
    }

    /**
     * Binds any list parameter to bd_projectstatus, so one helper serves both the plain list and
     * the F7 list built by ShowFormHelper.
     */
    static ListView list(ListShowParameter p) {
        p.setBillFormId("bd_projectstatus");
        return Host.open(p);
    }

    static Set<String> numbers(ListView v) {
        return v.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toSet());
    }

    @BeforeEach
    void seed() {
        // The assertions below count exact row sets and positions, so the host is reset before
        // anything is seeded.
        Host.reset();
        k1 = save("bd_projectkind", "number", "K1", "name", "Build");
        k2 = save("bd_projectkind", "number", "K2", "name", "Research");
        // S0 has no projectkind, so it is expected in every filtered F7 and shows the general
        // label in the list.
        general = save("bd_projectstatus", "number", "S0", "name", "Open");
        save("bd_projectstatus", "number", "S1", "name", "Built", "projectkind", k1);
        save("bd_projectstatus", "number", "S2", "name", "Tested", "projectkind", k2);
        // The project's group is K2, so choosing it on a project bill should add S2, not S1.
        project = save("bd_project", "number", "P1", "group", k2);
    }

    @Test
    void listShowsGeneralKindAndPermLinkButF7HidesLink() {
        ListView v = list(new ListShowParameter());
        // Row 0 is S0, which has no kind, so the kind column shows the fixed general label instead
        // of an empty name; row 1 is S1 and shows K1's name.
        assertEquals("（通用）", v.getCellValue(0, "projectkind.name"));
        assertEquals("Build", v.getCellValue(1, "projectkind.name").toString());
        assertEquals("业务单据权限列表", v.getCellValue(1, "tblstatusperm"));
        // Column 3 is the permission link column: the full list expects visibility value 11, while
        // the F7 list created with false expects 0.
        assertEquals(11, v.getColumns().get(3).getVisible());
        assertEquals(0, list(ShowFormHelper.createShowListForm("bd_projectstatus", false)).getColumns().get(3).getVisible());
    }

    @Test
    void f7ListsStatusesOfTheBillsKindOrProject() {
        FormView bill = open("pm_kindbill", new BillShowParameter());
        // A kind bill with no kind chosen offers only the general status; choosing k1 adds S1.
        assertEquals(Set.of("S0"), numbers(bill.openF7("projectstatus")));
        bill.getModel().setValue("projectkind", k1);
        assertEquals(Set.of("S0", "S1"), numbers(bill.openF7("projectstatus")));
        bill = open("pm_projectbill", new BillShowParameter());
        // On a project bill the kind comes from the chosen project's group, so P1 adds K2's S2.
        assertEquals(Set.of("S0"), numbers(bill.openF7("projectstatus")));
        bill.getModel().setValue("project", project);
        assertEquals(Set.of("S0", "S2"), numbers(bill.openF7("projectstatus")));

        // Outside those two bills no narrowing applies: a bare F7 list, one whose parent page is
        // an org form, and the status form's own nextstatus F7 all return every status.
        Set<String> all = Set.of("S0", "S1", "S2");
        assertEquals(all, numbers(list(ShowFormHelper.createShowListForm("bd_projectstatus", false))));
        ListShowParameter fromBos = ShowFormHelper.createShowListForm("bd_projectstatus", false);
        fromBos.setParentPageId(((FormView) open("bos_org", new BaseShowParameter())).getPageId());
        assertEquals(all, numbers(list(fromBos)));
        FormView status = open("bd_projectstatus", new BaseShowParameter());
        assertEquals(all, numbers(status.openF7("nextstatus")));
    }

    @Test
    void permLinkOpensPermissionRecordByPermissions() {
        // With no grants, the link is refused with the no-view-permission error.
        Settings.GRANTS.clear();
        ListView v = list(new ListShowParameter());
        v.hyperLinkClick("tblstatusperm", 0);
        assertEquals("无项目状态业务单据权限范围查看权限，请向管理员咨询。", v.getErrors().get(0));
        // After the first grant, the same click gets past the permission check. S0 has no
        // permission record yet, so a second error is appended to the error list and no view
        // opens.
        Settings.grant(0, 0, "basedata", "bd_projectstatus", "4JFHJ5OL3I1O");
        v.hyperLinkClick("tblstatusperm", 0);
        assertEquals("此项目状态未设置业务单据权限过滤列表，无法查看。", v.getErrors().get(1));
        assertTrue(v.getShownViews().isEmpty());

        // Once a record references S0, the link opens that record, in VIEW status, with its pk.
        DynamicObject perm = save("bd_projectstatus_perm", "projectstatus", general);
        v.hyperLinkClick("tblstatusperm", 0);
        FormView shown = v.getShownViews().get(0);
        assertEquals(OperationStatus.VIEW, shown.getFormShowParameter().getStatus());
        assertEquals(perm.getPkValue(), shown.getModel().getDataEntity().getPkValue());
        // The second grant makes the same row open in EDIT status; shown views accumulate, so this
        // is index 1.
        Settings.grant(0, 0, "basedata", "bd_projectstatus", "4JFHKU/TETYO");
        v.hyperLinkClick("tblstatusperm", 0);
        assertEquals(OperationStatus.EDIT, v.getShownViews().get(1).getFormShowParameter().getStatus());
        // Row 1 is S1, which has no record, so with edit rights the link opens a new one in ADDNEW
        // instead of reporting an error.
        v.hyperLinkClick("tblstatusperm", 1);
        assertEquals(OperationStatus.ADDNEW, v.getShownViews().get(2).getFormShowParameter().getStatus());
    }
}
