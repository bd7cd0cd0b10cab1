/*
 * Tests that saving the invoice cloud config with blank client fields fails with one message and
 * stores nothing, until the er_stdconfig row with pk 1 is set to "true". It reuses the open helper
 * from InvoiceCloudCfgPluginTest.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class ErKdInvoiceCloudCfgSaveOpTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void blankClientFieldsFailUnlessSwitchIsOn() {
        FormView v = InvoiceCloudCfgPluginTest.open();
        v.getModel().setValue("taxregnum", "1234567890");
        v.getModel().setValue("client_id", "cid");
        v.getModel().setValue("clients", "c1");

        // Saving with these three values alone is refused, and no row is stored.
        assertFalse(v.invokeOperation("save").isSuccess());
        assertEquals(List.of("请录入发票云“组织标识”、“客户端标识”、“接入标识”。"), v.getErrors());
        assertEquals(0, QueryServiceHelper.query("er_bd_kdinvoicecloudcfg", "id", null).size());

        // After that config value is set to "true", the same view saves and stores one row.
        DynamicObject xh = BusinessDataServiceHelper.loadSingle(1L, "er_stdconfig");
        xh.set("value", "true");
        SaveServiceHelper.save(new DynamicObject[]{xh});
        assertTrue(v.invokeOperation("save").isSuccess());
        assertEquals(1, QueryServiceHelper.query("er_bd_kdinvoicecloudcfg", "id", null).size());
    }
}
