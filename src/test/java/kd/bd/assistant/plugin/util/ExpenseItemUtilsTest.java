/*
 * Tests ExpenseItemUtils.updateItemHaveRelOrg, which is expected to set each listed item's
 * haverelorg flag according to whether bd_expitemreldept has a row for that item. The result is
 * checked through entity load, query and the raw t_er_expenseitem table.
 */
package kd.bd.assistant.plugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

class ExpenseItemUtilsTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    private static long save(String entity, Object... keyValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) o.set((String) keyValues[i], keyValues[i + 1]);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return (Long) o.getPkValue();
    }

    @Test
    void updateItemHaveRelOrgFollowsTheRelationRows() {
        // A starts false but has a relation; B starts true but has none, so both flags must flip.
        long a = save("er_expenseitemedit", "number", "A", "haverelorg", false);
        long b = save("er_expenseitemedit", "number", "B", "haverelorg", true);
        long org = save("bos_org", "number", "D1", "name", "部门一");
        save("bd_expitemreldept", "expenseitem", a, "relorg", org);

        // 424242 is no saved item and is expected to be passed over without error.
        ExpenseItemUtils.updateItemHaveRelOrg(List.of(a, b, 424242L));

        assertTrue(BusinessDataServiceHelper.loadSingle(a, "er_expenseitemedit").getBoolean("haverelorg"));
        assertFalse(QueryServiceHelper.queryOne("er_expenseitemedit", "haverelorg",
                new QFilter("number", "=", "B").toArray()).getBoolean("haverelorg"));
        Map<Long, String> stored = new HashMap<>();
        // The table stores the flag as "1"/"0". Only two ids appear, so the unknown id added no
        // row.
        try (DataSet ds = DB.queryDataSet("test", DBRoute.basedata, "select fid, fhaverelorg from t_er_expenseitem")) {
            for (Row row : ds) stored.put(row.getLong("fid"), row.getString("fhaverelorg"));
        }
        assertEquals(Map.of(a, "1", b, "0"), stored);
    }
}
