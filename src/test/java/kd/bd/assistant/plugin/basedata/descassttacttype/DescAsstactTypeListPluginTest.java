/*
 * Tests the descriptive type list: which create org it opens on, which types it shows for that
 * org, and its new, delete, export and associate-account actions. The shared helpers build the org
 * tree and the types used by the sibling tests. org saves an accounting org plus a control-unit
 * structure row in a view, and type saves a type whose number joins strategy, create org and flex
 * id. reset creates views 10 and 20. The Probe list plugin, attached to every list opened through
 * list, records the export select fields and the delete option.
 */
package kd.bd.assistant.plugin.basedata.descassttacttype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Settings;

public class DescAsstactTypeListPluginTest {
    /**
     * Entity id of the descriptive type, also used by the edit and controller tests.
     */
    static final String E = "bd_desc_asstacttype";

    @BeforeEach
    void reset() {
        Host.reset();
        for (long v : new long[] {10, 20}) save("bos_org_viewschema", "id", v, "number", String.valueOf(v));
    }

    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1]);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Levels in longNumber are separated by '!', and the org number is the last segment: A!B gives
     * B. A value without '!' is used whole, because lastIndexOf returns -1.
     */
    static long org(String longNumber, int level, long view) {
        String number = longNumber.substring(longNumber.lastIndexOf('!') + 1);
        Object id = save("bos_org", "number", number, "name", number, "fisaccounting", true).getPkValue();
        save("bos_org_structure", "org", id, "view", view, "longnumber", longNumber, "level", level, "isctrlunit", true);
        return (Long) id;
    }

    /**
     * The number is the string concatenation of strategy, org id and flex, e.g. "6" with org n and
     * flex 101 gives "6" + n + "101". disprops is set so that exported rows carry a display
     * property.
     */
    static long type(String strategy, long createOrg, long flex) {
        return (Long) save(E, "number", strategy + createOrg + flex, "ctrlstrategy", strategy, "createorg", createOrg,
                "flexid", flex, "disprops", "{\"displayProperty\":\"1\"}").getPkValue();
    }

    static Set<Object> pks(ListView l) {
        return l.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
    }

    /**
     * isCustom sets the custom parameter under which the list shows every type.
     */
    static ListView list(boolean isCustom) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(E);
        if (isCustom) p.setCustomParam("isCustom", true);
        p.addCustPlugin(Probe.class.getName());
        return Host.open(p);
    }

    @Test
    void listOpensOnDefaultOrg() {
        // Z is a control unit but not accounting, and Y is accounting but not a control unit;
        // neither may become the default org.
        save("bos_org_structure", "org", save("bos_org", "number", "Z").getPkValue(), "view", 10L, "isctrlunit", true);
        save("bos_org_structure", "org", save("bos_org", "number", "Y", "fisaccounting", true).getPkValue(), "view", 10L);
        long a = org("A", 1, 10), b = org("A!B", 2, 10), c = org("C", 1, 20);
        long r5 = type("5", c, 101), r6a = type("6", a, 101), r6c = type("6", c, 101), x = type("5", a, 0);
        // With current org b, the list opens on b and shows c's strategy 5 type and a's strategy 6
        // type, but not a's flex 0 type or c's strategy 6 type.
        RequestContext.get().setOrgId(b);
        ListView l = list(false);
        assertEquals(String.valueOf(b), l.getPageCache().get("org"));
        assertEquals(Set.of(r5, r6a), pks(l));
        // Filtering on create org c swaps in c's own strategy 6 type and keeps the strategy 5
        // type.
        l.setControlFilter("createorg.id", c);
        assertEquals(Set.of(r5, r6c), pks(l));
        assertEquals(Set.of(r5, r6a, r6c, x), pks(list(true)));
        // With no current org, the default falls back to a in view 10.
        RequestContext.get().setOrgId(0);
        assertEquals(String.valueOf(a), list(false).getPageCache().get("org"));
        // Mapping E to control view 20 makes c the default org.
        Settings.CTRL_VIEWS.put(E, 20L);
        assertEquals(String.valueOf(c), list(false).getPageCache().get("org"));
        // With no grants no org qualifies, and the cache holds "0".
        Settings.GRANTS.clear();
        assertEquals("0", list(false).getPageCache().get("org"));
    }

    @Test
    void newDeleteExportAndAssociate() {
        long a = org("A", 1, 10), b = org("A!B", 2, 10);
        long r = type("6", b, 101);
        // Without grants, new is refused with a choose-create-org error and no form opens.
        Settings.GRANTS.clear();
        ListView none = list(false);
        none.invokeOperation("new");
        assertEquals(List.of("请选择创建组织"), none.getErrors());
        assertTrue(none.getShownViews().isEmpty());
        Settings.grant(0, 0, null, E, "47150e89000000ac");
        // With the grant and current org a, associate_account only asks for a create org, and it
        // does so as a tip, not an error.
        RequestContext.get().setOrgId(a);
        ListView l = list(false);
        l.invokeOperation("associate_account");
        assertEquals(List.of("请选择创建组织"), l.getTips());
        // After b is chosen, new opens a form with createOrg "b" as text, and the entity gets
        // create org b and flex 101.
        l.setControlFilter("createorg.id", b);
        l.invokeOperation("new");
        FormView f = l.getShownViews().get(0);
        assertEquals(String.valueOf(b), f.getFormShowParameter().getCustomParam("createOrg"));
        assertEquals(b, f.getModel().getDataEntity().getLong("createorg_id"));
        assertEquals(101L, f.getModel().getDataEntity().getLong("flexid_id"));
        // Exported rows carry displayproperty 1 taken from disprops, and the Probe sees disprops
        // appended to the select fields.
        DynamicObject[] exported = l.export();
        assertEquals("1", exported[0].getString("displayproperty"));
        assertTrue(Probe.exportFields.endsWith(",disprops"));
        // Without a b-scoped grant, associate_account adds a no-permission tip; after the grant,
        // it opens a form with useorg b.
        l.invokeOperation("associate_account");
        assertEquals("无“说明性维度”的“关联科目”权限，请联系管理员。", l.getTips().get(1));
        Settings.grant(0, b, "fibd", E, "4I3MSOXM6MXC");
        l.invokeOperation("associate_account");
        assertEquals(b, l.getShownViews().get(1).getFormShowParameter().getCustomParam("useorg"));
        // Deleting r passes the chosen create org b as the deleteOrg option, and the list is then
        // empty.
        l.selectRows(r);
        l.invokeOperation("delete");
        assertEquals(String.valueOf(b), Probe.deleteOrg);
        assertEquals(Set.of(), pks(l));
    }

    public static class Probe extends AbstractListPlugin {
        /**
         * Static so that values leave plugin instances the test never holds; they persist across
         * tests until overwritten.
         */
        static String deleteOrg, exportFields;

        @Override
        public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
            exportFields = e.getSelectFields();
        }

        @Override
        public void beforeDoOperation(BeforeDoOperationEventArgs e) {
            deleteOrg = ((AbstractOperate) e.getSource()).getOption().getVariableValue("deleteOrg");
        }
    }
}
