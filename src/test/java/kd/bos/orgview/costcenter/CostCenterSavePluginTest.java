/*
 * Tests the save checks on "bos_costcenter". For centers with addtype "execl", a source already
 * used by another center is refused, and a center with no parent is refused with the exception the
 * first test shows; source rows in bos_costcentersource are rewritten from the entry. seed creates
 * source type T bound to bos_adminorg, a root center with id 100000, and orgs O1 and O2. center
 * builds an unsaved center, and errors prefixes each message with the batch index of the failing
 * entity.
 */
package kd.bos.orgview.costcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class CostCenterSavePluginTest {
    DynamicObject type, root, o1, o2;

    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1]);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** A new center; each source is an org id (with this test's type) or null (an empty row). */
    DynamicObject center(String number, String addType, Object parent, Object... sources) {
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject("bos_costcenter");
        c.set("number", number);
        c.set("addtype", addType);
        c.set("parent", parent);
        for (Object s : sources) {
            DynamicObject row = c.getDynamicObjectCollection("entryentity").addNew();
            row.set("sourcetypeobj", "bos_adminorg");
            row.set("data", s);
            // Rows of "execl" centers get no sourcetype; the first test expects the stored source
            // to carry T's pk anyway.
            if (!"execl".equals(addType)) row.set("sourcetype", type);
        }
        return c;
    }

    static List<String> errors(OperationResult r) {
        // Index and message are concatenated without a separator, e.g. "1非根节点数据，上级为必录项。".
        return r.getAllErrorInfo().stream().map(e -> e.getDataEntityIndex() + e.getMessage()).collect(Collectors.toList());
    }

    @BeforeEach
    void seed() {
        Host.reset();
        type = save("bos_costcentersourcetype", "number", "T",
                "bizobject", save("bos_entityobject", "number", "bos_adminorg"));
        root = save("bos_costcenter", "id", 100000L, "number", "ROOT");
        o1 = save("bos_org", "number", "O1");
        o2 = save("bos_org", "number", "O2");
    }

    @Test
    void importedCentersAreChecked() {
        // X is not "execl" and takes O1.
        Host.operate("save", "bos_costcenter", center("X", "", root, o1));
        // Marked as imported yet expected to pass without a parent at index 5, while R2 at index 4
        // fails.
        root.set("addtype", "execl");

        // Trace: 0 A claims O1 held by X; 1 B has no parent; 2 C takes O2 and is saved; 3 D claims
        // O2, now held by C from this batch; 4 R2 has no parent; 5 root passes; 6 F has an empty
        // row and claims O1 held by X.
        OperationResult r = Host.operate("save", "bos_costcenter", center("A", "execl", root, o1),
                center("B", "execl", null), center("C", "execl", root, o2), center("D", "execl", root, o2),
                center("R2", "execl", null), root, center("F", "execl", root, null, o1));

        assertEquals(List.of("0所选的来源数据已经被成本中心“X” 引用，请重新选择。", "1非根节点数据，上级为必录项。",
                "3所选的来源数据已经被成本中心“C” 引用，请重新选择。", "4非根节点数据，上级为必录项。",
                "6所选的来源数据已经被成本中心“X” 引用，请重新选择。"), errors(r));
        DynamicObject c = QueryServiceHelper.queryOne("bos_costcentersource", "sourcetype,data",
                new QFilter[]{new QFilter("costcenter.number", "=", "C")});
        assertEquals(type.getPkValue(), c.get("sourcetype"));
        assertEquals(o2.getPkValue(), c.get("data"));

        // E claims O1 with no parent yet passes, as it is not "execl".
        assertEquals(List.of(), errors(Host.operate("save", "bos_costcenter", center("E", "", null, o1))));
    }

    @Test
    void importRunsTheChecks() {
        // A's first row has no sourcetypeobj; the source expected to be stored is O1 from the
        // second row.
        JSONObject a = JSON.parseObject("{number:'A',addtype:'execl',parent:{number:'ROOT'},"
                + "entryentity:[{data:{number:'O2'}},{sourcetypeobj:'bos_adminorg',data:{number:'O1'}}]}");
        JSONObject b = JSON.parseObject("{number:'B',addtype:'execl'}");
        ImportLogger log = new ImportLogger();

        Host.importRows("bos_costcenter", log, a, b);

        // B lacks a parent and fails as "2"; A is saved, so only A and ROOT remain.
        assertEquals(List.of("2: 非根节点数据，上级为必录项。"), log.getMessages());
        assertEquals(1, log.getFailed());
        assertEquals(List.of("A", "ROOT"), QueryServiceHelper.query("bos_costcenter", "number", null, "number").stream()
                .map(x -> x.getString("number")).collect(Collectors.toList()));
        DynamicObject c = QueryServiceHelper.queryOne("bos_costcentersource", "sourcetype,data",
                new QFilter[]{new QFilter("costcenter.number", "=", "A")});
        assertEquals(List.of(type.getPkValue(), o1.getPkValue()), List.of(c.get("sourcetype"), c.get("data")));
    }

    @Test
    void sourceRowsAreRewrittenFromTheEntry() {
        DynamicObject c = center("C", "", root, o2);
        Host.operate("save", "bos_costcenter", c);
        c.getDynamicObjectCollection("entryentity").clear();
        DynamicObject o3 = save("bos_org", "number", "O3");
        // Rows O1, empty, O1 and O3 get sourcetype T; the O2 row added after gets none.
        for (Object s : new Object[]{o1, null, o1, o3}) {
            c.getDynamicObjectCollection("entryentity").addNew().set("data", s);
        }
        c.getDynamicObjectCollection("entryentity").forEach(row -> row.set("sourcetype", type));
        c.getDynamicObjectCollection("entryentity").addNew().set("data", o2);

        Host.operate("save", "bos_costcenter", c);

        List<String> rows = QueryServiceHelper.query("bos_costcentersource", "fseq,data",
                new QFilter[]{new QFilter("costcenter", "=", c.getPkValue())}, "fseq").stream()
                .map(x -> x.getInt("fseq") + ":" + x.getLong("data")).collect(Collectors.toList());
        // The empty row, the duplicate O1, the O2 row without sourcetype and the earlier O2 source
        // are all gone, and fseq restarts at 1.
        assertEquals(List.of("1:" + o1.getPkValue(), "2:" + o3.getPkValue()), rows);
    }
}
