/*
 * Tests for the invoice-cloud configuration form "er_bd_kdinvoicecloudcfg", run through Host. Each
 * test resets the shared state, seeds records with save and opens the form with open. It then sets
 * model values, clicks toolbar items or invokes operations, and asserts the resulting fields,
 * messages and stored rows. The first test checks that choosing an org fills tax number and firm
 * name, and that btn_gtcfg copies credentials from a stored config with the same tax number,
 * re-reading them after that config is edited. The second checks the tax-number length rule on
 * save.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class InvoiceCloudCfgPluginTest {
    /**
     * 18 characters long, one of the lengths the save tip accepts. The org and the stored config
     * share it, so the lookup by tax number finds the config.
     */
    static final String TAX = "91310000MA1FL0000X";

    @BeforeEach
    void reset() {
        // Runs before each test, so rows saved by one test are not expected by the next; the empty
        // query at the end of the second test relies on this.
        Host.reset();
    }

    /**
     * Takes alternating key/value arguments: keys at even indexes, values at the following odd
     * index. An odd-length kv fails on kv[i + 1]. Returns the saved object so callers can read its
     * pk.
     */
    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1]);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    static FormView open() {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("er_bd_kdinvoicecloudcfg");
        return Host.open(p);
    }

    @Test
    void orgFillsTaxNumberAndGetConfigFillsCredentials() {
        Object org = save("bos_org", "number", "01", "ftaxregnum", TAX, "ffirmname", "Acme").getPkValue();
        Object noTax = save("bos_org", "number", "02").getPkValue();
        DynamicObject cfg = save("er_bd_kdinvoicecloudcfg", "taxregnum", TAX, "client_id", "cid", "client_secret", "sec",
                "encrypt_key", "key", "clients", "c", "clientkey", "k");
        // Clicking btn_gtcfg here, with a tax number but no org, is refused; this produces the
        // first of the two identical errors asserted at the end.
        FormView v = open();
        v.getModel().setValue("taxregnum", TAX);
        v.itemClick("tbmain", "btn_gtcfg");

        v.getModel().setValue("org", org);
        // Clearing the org is expected to keep the tax number and firm name that org 01 filled in,
        // rather than blanking them.
        v.getModel().setValue("org", null);
        assertEquals(TAX, v.getModel().getValue("taxregnum"));
        assertEquals("Acme", v.getModel().getValue("firmname"));
        v.getModel().setValue("org", org);
        // With both org and tax number present, the button copies client_id, client_secret and
        // encrypt_key from the config saved with TAX.
        v.itemClick("tbmain", "btn_gtcfg");
        assertEquals(List.of("cid", "sec", "key"), List.of(v.getModel().getValue("client_id"),
                v.getModel().getValue("client_secret"), v.getModel().getValue("encrypt_key")));

        // Edits the stored config in a second view, so the next click must read the saved values
        // ("cid2" etc.), not the ones copied earlier.
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("er_bd_kdinvoicecloudcfg");
        p.setPkId(cfg.getPkValue());
        FormView edit = Host.open(p);
        edit.getModel().setValue("client_id", "cid2");
        edit.getModel().setValue("client_secret", "sec2");
        edit.getModel().setValue("encrypt_key", "key2");
        assertTrue(edit.invokeOperation("save").isSuccess());
        v.itemClick("tbmain", "btn_gtcfg");
        assertEquals(List.of("cid2", "sec2", "key2"), List.of(v.getModel().getValue("client_id"),
                v.getModel().getValue("client_secret"), v.getModel().getValue("encrypt_key")));

        // Org 02 has no ftaxregnum, so the click is refused again; with the click at the start
        // this gives two copies of "请填写组织和税号" (fill in org and tax number).
        v.getModel().setValue("org", noTax);
        v.itemClick("tbmain", "btn_gtcfg");
        assertEquals(List.of("请填写组织和税号", "请填写组织和税号"), v.getErrors());
    }

    @Test
    void saveWithWrongTaxNumberLengthIsCancelled() {
        FormView v = open();
        // 11 characters, not one of 10, 15, 17, 18 or 20.
        v.getModel().setValue("taxregnum", "12345678901");

        assertFalse(v.invokeOperation("save").isSuccess());
        // The length failure is shown as a tip rather than an error, the save reports failure and
        // no row is stored.
        assertEquals(List.of(), v.getErrors());
        assertEquals(List.of("企业税号长度应为10、15、17、18、20，请修改后再保存。"), v.getTips());
        assertEquals(0, QueryServiceHelper.query("er_bd_kdinvoicecloudcfg", "id", null).size());
    }
}
