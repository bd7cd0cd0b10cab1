/*
 * Tests that saving an expense item refuses a change of amount control mode or method once
 * reimbursement rows exist in the tables for the cases concerned, with one message per case. item
 * saves an item with method a plus dependent rows. saveWith opens the item, sets mode and method,
 * saves, and returns the errors.
 */
package kd.bd.assistant.plugin.er;

import static kd.bd.assistant.plugin.er.web.ExpenseItemEditTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class LimitExpenseItemEditTest {
    /**
     * Messages for the person, department and fee-standard cases, in the order in which the save
     * reports them.
     */
    private static final String PERSON = "该费用项目在“个人额度控制”方式下已生成报销数据，不允许修改。",
            DEPT = "该费用项目在“部门额度控制”方式下已生成报销数据，不允许修改。",
            FEE = "该费用项目在“费用标准控制”方式下已生成报销数据，不允许修改。";

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static List<String> saveWith(long item, String mode, String method) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("er_expenseitemedit");
        p.setPkId(item);
        FormView v = Host.open(p);
        v.getModel().setValue("reimburseamountctl", mode);
        v.getModel().setValue("reimburseamountctlmethod", method);
        v.invokeOperation("save");
        return v.getErrors();
    }

    private static long item(String mode, String... dependents) {
        // The stored method is always a, so passing a to saveWith leaves the method unchanged.
        long item = save("er_expenseitemedit", "number", mode, "reimburseamountctl", mode, "reimburseamountctlmethod", "a");
        for (String d : dependents) save(d, "expenseitem", item);
        return item;
    }

    @Test
    void changedMethodIsRefusedOnceReimbursementRowsExist() {
        long item = item("1");
        // Without dependent rows, changing the method to b is allowed and stored.
        assertEquals(List.of(), saveWith(item, "1", "b"));
        save("er_reimburseamount", "expenseitem", item);
        // The stored method is now b, so setting a is a change, and the person row blocks it.
        assertEquals(List.of(PERSON), saveWith(item, "1", "a"));
        save("er_dept_reimctl", "expenseitem", item);
        // A department row adds its own message after the person one.
        assertEquals(List.of(PERSON, DEPT), saveWith(item, "1", "a"));
    }

    @Test
    void changedModeChecksTheRowsOfItsCase() {
        String[] all = {"er_reimburseamount", "er_dept_reimctl", "er_standard"};
        // With rows in all three tables, the message for the new mode's table is left out: 2 to 1
        // drops person, 1 to 2 drops department and 1 to 3 drops fee. 3 to 0 reports all three,
        // and 0 to 1 reports none, even with a method change.
        assertEquals(List.of(DEPT, FEE), saveWith(item("2", all), "1", "a"));
        assertEquals(List.of(PERSON, DEPT, FEE), saveWith(item("3", all), "0", "a"));
        assertEquals(List.of(PERSON, FEE), saveWith(item("1", all), "2", "a"));
        assertEquals(List.of(PERSON, DEPT), saveWith(item("1", all), "3", "a"));
        assertEquals(List.of(), saveWith(item("0", all), "1", "b"));
    }
}
