/*
 * Checks each tolerance rule before it is accepted. A rule whose "entry" collection is null or has
 * no rows gets one error. Otherwise, each entry row whose "subentry" collection is null or empty
 * adds its own error, naming that row's seq, so one rule can collect several messages.
 */
package kd.bd.assistant.plugin.arap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Describe 容差规则核心验证
 */
public class ToleranceRulesValidator extends AbstractValidator {

    @Override
    public void validate() {
        //获取待校验数据
        ExtendedDataEntity[] datas = this.getDataEntities();
        DynamicObject tolerance;// 容差规则
        //数据遍历
        for(ExtendedDataEntity data : datas){
            tolerance = data.getDataEntity();
            DynamicObjectCollection entrys = tolerance.getDynamicObjectCollection("entry");
            // Null and zero size are treated alike. The row loop below only runs when rows exist,
            // so an empty rule never also reports row errors.
            if(entrys == null || entrys.size() == 0) {
                addErrorMessage(data, ResManager.loadKDString("容差规则不能为空。","ToleranceRulesValidator_0", "bd-assistant-formplugin"));
            }else {
                for (DynamicObject entry : entrys) {
                    DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentry");
                    if (subEntrys == null || subEntrys.size() == 0) {
                        // The row's seq fills the %s placeholder, so a row with seq 3 produces a
                        // message naming row 3.
                        addErrorMessage(data, ResManager.loadKDString("容差规则第%s行的“容差范围”不允许为空。","ToleranceRulesValidator_1", "bd-assistant-formplugin", entry.getString("seq")));
                    }
                }
            }
        }
    }
}
