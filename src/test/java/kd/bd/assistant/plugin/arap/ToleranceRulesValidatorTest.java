/*
 * Drives saves of an ap_tolerancerules form opened in the stub host, after building entry rows
 * with or without a nested range row. It checks the result, the error messages and how many
 * records were stored. Each test starts from a reset host with number T1 set on the new record.
 */
package kd.bd.assistant.plugin.arap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

class ToleranceRulesValidatorTest {
    private FormView view;

    @BeforeEach
    void open() {
        Host.reset();
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("ap_tolerancerules");
        view = Host.open(p);
        view.getModel().setValue("number", "T1");
    }

    /**
     * createNewEntryRow returns the new row's index; a range is one subentry row with tolerance 5,
     * otherwise subentry stays empty.
     */
    private void addEntryRow(boolean withRange) {
        int row = view.getModel().createNewEntryRow("entry");
        if (withRange) {
            DynamicObjectCollection ranges = view.getModel().getEntryEntity("entry").get(row).getDynamicObjectCollection("subentry");
            ranges.addNew().set("tolerance", 5);
        }
    }

    /**
     * Counts every stored tolerance rule, since the filter is null.
     */
    private static int stored() {
        return QueryServiceHelper.query("ap_tolerancerules", "id", null).size();
    }

    @Test
    void saveWithoutEntryFails() {
        OperationResult result = view.invokeOperation("save");

        assertFalse(result.isSuccess());
        assertEquals(List.of("容差规则不能为空。"), view.getErrors());
        // A failed validation leaves nothing stored.
        assertEquals(0, stored());
    }

    @Test
    void entryWithoutRangeFailsNamingItsRow() {
        addEntryRow(true);
        // Only the second row lacks a range, so the message names row 2 (one-based), and the
        // complete first row does not let the save through.
        addEntryRow(false);

        OperationResult result = view.invokeOperation("save");

        assertFalse(result.isSuccess());
        assertEquals("容差规则第2行的“容差范围”不允许为空。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals(0, stored());
    }

    @Test
    void completeRulesAreSaved() {
        addEntryRow(true);
        addEntryRow(true);

        OperationResult result = view.invokeOperation("save");

        assertTrue(result.isSuccess());
        // The successful save reports exactly the form record's primary key.
        assertEquals(List.of(view.getModel().getDataEntity().getPkValue()), result.getSuccessPkIds());
        assertEquals(1, stored());
    }
}
