/*
 * Adds an ExpenseItemLimitValidator built with the field keys reimburseamountctl and
 * reimburseamountctlmethod to the save operation's validators.
 */
package kd.bd.assistant.plugin.er;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 费用项目保存操作插件：注册额度控制校验器。
 */
public class LimitExpenseItemEdit extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new ExpenseItemLimitValidator("reimburseamountctl", "reimburseamountctlmethod"));
    }
}
