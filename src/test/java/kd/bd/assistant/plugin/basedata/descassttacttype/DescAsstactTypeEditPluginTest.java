/*
 * Tests the descriptive type edit form and its import. Setting the value type clears dependent
 * fields, and name is trimmed. Which fields lock depends on the create org the form is opened with
 * and on whether a bill uses the type. Import derives disprops, valuesource and manuallydatatype
 * from the row columns. edit opens entity E for a pk, passing createOrg as a string custom
 * parameter.
 */
package kd.bd.assistant.plugin.basedata.descassttacttype;

import static kd.bd.assistant.plugin.basedata.descassttacttype.DescAsstactTypeListPluginTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

class DescAsstactTypeEditPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Opening with the record's own create org leaves the fields editable; opening with another
     * org locks them.
     */
    static FormView edit(long pk, long createOrg) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(E);
        p.setPkId(pk);
        p.setCustomParam("createOrg", String.valueOf(createOrg));
        return Host.open(p);
    }

    @Test
    void editTrimsClearsAndLocks() {
        long a = org("A", 1, 10), b = org("B", 1, 10), r = type("6", a, 101);
        FormView f = edit(r, a);
        assertTrue(f.isEnabled("valuetype") && f.isEnabled("createorg"));
        f.getModel().setValue("assistanttype", "t");
        f.getModel().setValue("valuesource", "s");
        f.getModel().setValue("name", "  n  ");
        f.getModel().setValue("valuetype", "1");
        // Setting valuetype cleared assistanttype and valuesource to empty strings, while name was
        // trimmed when it was set.
        assertEquals("n", f.getModel().getValue("name").toString());
        assertEquals(List.of("", ""), List.of(f.getModel().getValue("assistanttype"), f.getModel().getValue("valuesource")));
        // b is not r's create org, so number, create org and value type are all read-only.
        FormView g = edit(r, b);
        assertFalse(g.isEnabled("number") || g.isEnabled("createorg") || g.isEnabled("valuetype"));
        // Once a bill references r, even its own create org can no longer change valuetype or
        // createorg, though number stays editable.
        save("gl_descasstbill", "asstacttype", r);
        FormView h = edit(r, a);
        assertFalse(h.isEnabled("valuetype") || h.isEnabled("createorg"));
        assertTrue(h.isEnabled("number"));
    }

    /**
     * Builds one import row; kv follows the same even-length key/value rule as save.
     */
    static JSONObject row(String number, String valueType, Object... kv) {
        JSONObject o = new JSONObject();
        o.put("number", number);
        o.put("valuetype", valueType);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /**
     * Loads, by number, only the three fields the import test checks.
     */
    static DynamicObject stored(String number) {
        return BusinessDataServiceHelper.loadSingle(E, "disprops,valuesource,manuallydatatype",
                new QFilter[] {new QFilter("number", "=", number)});
    }

    @Test
    void importFillsStyleSourceAndDataType() {
        ImportLogger log = new ImportLogger();
        // The fourth row has value type 2 and no displayproperty, so it is rejected with a message
        // prefixed by its row number; the other three rows are stored.
        Host.importRows(E, log, row("t1", "1"), row("t2", "2", "displayproperty", "1", "valuesource", "x"),
                row("t3", "3", "datamaxlen", 50), row("bad", "2"));
        assertEquals(List.of("4: 请填写“显示属性”。"), log.getMessages());
        // t1 is type 1 with no displayproperty and gets display property 2; t2's explicit 1 is
        // kept.
        assertEquals("{\"displayProperty\":\"2\"}", stored("t1").getString("disprops"));
        assertEquals("{\"displayProperty\":\"1\"}", stored("t2").getString("disprops"));
        // For type 2, the given valuesource x is replaced by bos_assistantdata_detail.
        assertEquals("bos_assistantdata_detail", stored("t2").getString("valuesource"));
        // For type 3, datamaxlen 50 becomes a varchar definition of length 50; both sides are
        // parsed, so key order does not matter.
        assertEquals(JSON.parseObject("{\"type\":\"varchar\",\"length\":50}"), JSON.parseObject(stored("t3").getString("manuallydatatype")));
    }
}
