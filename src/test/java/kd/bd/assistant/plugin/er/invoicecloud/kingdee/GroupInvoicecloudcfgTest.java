/*
 * Tests the tax number length check on saving the group invoice cloud config. The tip lists 10,
 * 15, 17, 18 and 20 as the allowed lengths, so a 15-character number saves one row, while a
 * 12-character one cancels with a tip and saves nothing.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

class GroupInvoicecloudcfgTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Opens a new config form with only the tax number set, so the length rule is the only thing
     * under test.
     */
    private static FormView open(String taxNumber) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("er_groupinvoicecloudcfg");
        FormView view = Host.open(p);
        view.getModel().setValue("taxregnum", taxNumber);
        return view;
    }

    @Test
    void fifteenCharacterTaxNumberIsSaved() {
        // 15 characters, one of the allowed lengths.
        FormView view = open("91440300MA5ABCD");

        OperationResult result = view.invokeOperation("save");

        assertTrue(result.isSuccess());
        assertTrue(view.getTips().isEmpty());
        assertEquals(1, QueryServiceHelper.query("er_groupinvoicecloudcfg", "id", null).size());
    }

    @Test
    void twelveCharacterTaxNumberCancelsWithTip() {
        // 12 characters, which is not an allowed length.
        FormView view = open("91440300MA5A");

        OperationResult result = view.invokeOperation("save");

        assertFalse(result.isSuccess());
        assertEquals("企业税号长度应为10、15、17、18、20，请修改后再保存。", view.getTips().get(0));
        assertEquals(0, QueryServiceHelper.query("er_groupinvoicecloudcfg", "id", null).size());
    }
}
