/*
 * Checks that deleting a cost-center source map from its list is refused while a business document
 * of any of five entities references the map's cost center with a date on or after the map's
 * effect date, and goes through once every such document is dated the day before. delete opens the
 * bos_costcentersourcemap list through Host, selects the given pks, runs the "delete" operation
 * and returns the view so its errors can be read. stored asks the store whether a map's id still
 * exists, which is how a refusal or a completed delete is confirmed.
 */
package kd.bos.orgview.costcenter;

import static kd.bos.orgview.costcenter.CostCenterSavePluginTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class CostCenterSourceMapDeletePluginTest {
    /**
     * Each pair is an entity and the name of the date field it is saved with, so one document per
     * entity can be dated against the map's effect date.
     */
    static final String[][] BUSINESS = {{"cad_costobject", "bookdate"}, {"cad_plannedoutputbill", "bizdate"},
            {"cad_factnedoutputbill", "bookdate"}, {"sca_resourceuse", "bookdate"}, {"aca_matusecollect", "bookdate"}};

    @BeforeEach
    void reset() {
        Host.reset();
    }

    static ListView delete(Object... pks) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("bos_costcentersourcemap");
        ListView v = Host.open(p);
        v.selectRows(pks);
        // Errors of the operation are read afterwards from the returned view, and the list stays
        // open on it.
        v.invokeOperation("delete");
        return v;
    }

    static boolean stored(DynamicObject map) {
        return QueryServiceHelper.exists("bos_costcentersourcemap", new QFilter("id", "=", map.getPkValue()).toArray());
    }

    @Test
    void deleteIsRefusedWhileTheCenterHasBusinessSinceTheEffectDate() {
        DynamicObject center = save("bos_costcenter", "number", "CC");
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject map = save("bos_costcentersourcemap", "costcenter", center, "effectdate", "2024-03-01");
        // The entry row pointing at org with source type "7" is added after the first save, so the
        // map is saved a second time below.
        DynamicObject row = map.getDynamicObjectCollection("entryentity").addNew();
        row.set("sourcedata", org);
        row.set("sourcetype", "7");
        SaveServiceHelper.save(new DynamicObject[]{map});
        // A map with no fields set, so no cost center; the last delete shows it is removed
        // together with map without errors.
        DynamicObject bare = save("bos_costcentersourcemap");
        String key = "costcenter:" + org.getPkValue() + "@7";
        // The cached center for this org and source type must survive each refused delete and be
        // gone after the successful one.
        AppCache.get("macc").put(key, center.getPkValue());

        for (String[] b : BUSINESS) {
            // A document dated exactly the effect date is enough to block the delete.
            DynamicObject doc = save(b[0], "costcenter", center, b[1], "2024-03-01");
            ListView v = delete(map.getPkValue());
            // b[0] as the message names the entity whose document failed the check.
            assertEquals(List.of("单据对应的成本中心已发生业务，不允许删除。"), v.getErrors(), b[0]);
            assertEquals(true, stored(map), b[0]);
            // The blocking document is removed and replaced by one dated 2024-02-29, the day
            // before the effect date. By the last loop pass every entity has only such earlier
            // documents.
            DeleteServiceHelper.delete(b[0], new QFilter("id", "=", doc.getPkValue()).toArray());
            save(b[0], "costcenter", center, b[1], "2024-02-29");
        }
        assertEquals(center.getPkValue(), AppCache.get("macc").get(key, Long.class));

        ListView v = delete(map.getPkValue(), bare.getPkValue());

        assertEquals(List.of(), v.getErrors());
        assertEquals(false, stored(map) || stored(bare));
        assertNull(AppCache.get("macc").get(key, Long.class));
    }
}
