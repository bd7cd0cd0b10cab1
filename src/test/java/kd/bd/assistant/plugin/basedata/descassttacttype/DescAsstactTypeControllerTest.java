/*
 * Tests the asstacttype F7 on a bill that has a use org, reusing org, type, save and pks from the
 * list test. The F7 parameter should carry the chosen use org and two filters, and a listener that
 * sets isCustom should lift those filters.
 */
package kd.bd.assistant.plugin.basedata.descassttacttype;

import static kd.bd.assistant.plugin.basedata.descassttacttype.DescAsstactTypeListPluginTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class DescAsstactTypeControllerTest {

    @BeforeEach
    void reset() {
        Host.reset();
        // Only view 10 exists here, so every org created in this test sits in that one view.
        save("bos_org_viewschema", "id", 10L, "number", "10");
    }

    @Test
    void f7ListsForTheUseOrg() {
        // b's long number A!B places it under a at level 2; c is a separate root.
        long a = org("A", 1, 10), b = org("A!B", 2, 10), c = org("C", 1, 10);
        // For use org b the F7 should show the strategy 5 type from c and the strategy 6 types
        // from b and its parent a. The strategy 6 type from c, the strategy 1 type and the flex 0
        // type are left out.
        long r5 = type("5", c, 101), r6a = type("6", a, 101), r6b = type("6", b, 101);
        type("6", c, 101);
        type("1", a, 101);
        type("5", a, 0);
        BillShowParameter p = new BillShowParameter();
        p.setFormId("gl_descasstbill");
        FormView v = Host.open(p);
        v.getModel().setValue("useorg", b);
        ListView f7 = v.openF7("asstacttype");
        ListShowParameter lp = (ListShowParameter) f7.getFormShowParameter();
        assertEquals(b, lp.getUseOrgId());
        assertEquals(2, lp.getListFilterParameter().getQFilters().size());
        assertEquals(Set.of(r5, r6a, r6b), pks(f7));
        ((BasedataEdit) v.getControl("asstacttype")).addBeforeF7SelectListener(e -> e.getFormShowParameter().setCustomParam("isCustom", true));
        // With isCustom set before the F7 opens, all six types are returned.
        assertEquals(6, v.openF7("asstacttype").getRows().size());
    }
}
