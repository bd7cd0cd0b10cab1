// Stand-in of the host platform API: coding rules, set per entity in Settings.CODE_RULES.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Settings;

public final class CodeRuleServiceHelper {

    /** Whether a coding rule is set for the entity (the same rule for every record and org). */
    public static boolean isExist(String entityNum, DynamicObject dataEntity, String orgId) {
        return Settings.CODE_RULES.contains(entityNum);
    }
}
