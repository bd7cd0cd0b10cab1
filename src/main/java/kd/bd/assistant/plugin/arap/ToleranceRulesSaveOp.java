/*
 * Puts ToleranceRulesValidator into the save operation's validators, so every tolerance rule save
 * runs that check.
 */
package kd.bd.assistant.plugin.arap;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 容差规则保存操作插件：注册容差规则校验器。
 */
public class ToleranceRulesSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new ToleranceRulesValidator());
    }
}
