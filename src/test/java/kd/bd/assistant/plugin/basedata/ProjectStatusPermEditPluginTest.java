/*
 * Tests the permission record form reached through the status list link. A new record copies the
 * status's number, name and kind, and its entity F7 omits entity objects already chosen in the
 * entry rows. Toolbar buttons show or hide depending on the open status. It reuses the save helper
 * from the list test and resets the host before each test.
 */
package kd.bd.assistant.plugin.basedata;

import static kd.bd.assistant.plugin.basedata.ProjectStatusListPluginTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class ProjectStatusPermEditPluginTest {
    /**
     * Toolbar items expected to be visible on a new record and hidden in view mode.
     */
    static final String[] BARS = {"bar_new", "bar_delete", "bar_save", "bar_disable"};

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Collects into a List, so the F7 assertions also check that E1 comes before E2.
     */
    static List<String> f7Numbers(FormView v) {
        return v.openF7("entityobject").getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void newRecordCopiesStatusAndEntityF7SkipsChosenObjects() {
        DynamicObject kind = save("bd_projectkind", "number", "K1", "name", "Build");
        save("bd_projectstatus", "number", "S1", "name", "Built", "projectkind", kind);
        DynamicObject e1 = save("bos_entityobject", "number", "E1");
        save("bos_entityobject", "number", "E2");
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId("bd_projectstatus");
        ListView list = Host.open(lp);

        // Row 0 is S1, which has no permission record, so the link opens a new one seeded from S1.
        list.hyperLinkClick("tblstatusperm", 0);

        FormView perm = list.getShownViews().get(0);
        assertEquals("S1", perm.getModel().getValue("number"));
        assertEquals("Built", perm.getModel().getValue("name").toString());
        assertEquals(kind.getPkValue(), ((DynamicObject) perm.getModel().getValue("projectkind")).getPkValue());
        assertEquals(List.of("E1", "E2"), f7Numbers(perm));
        // Putting E1 into an entry row should drop it from the next F7 result.
        perm.getModel().getEntryEntity("entryentity").addNew().set("entityobject", e1);
        assertEquals(List.of("E2"), f7Numbers(perm));
        for (String bar : BARS) assertTrue(perm.isVisible(bar));
    }

    @Test
    void viewModeHidesEditButtons() {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("bd_projectstatus_perm");
        // Saved with a number only, because this test checks button visibility, not copied data.
        p.setPkId(save("bd_projectstatus_perm", "number", "S1").getPkValue());
        p.setStatus(OperationStatus.VIEW);
        FormView v = Host.open(p);
        for (String bar : BARS) assertFalse(v.isVisible(bar));
    }
}
