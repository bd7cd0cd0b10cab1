// Stand-in of the host platform API: answers permission checks from the grants in Settings.GRANTS.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.Settings;
import kd.bos.stub.Settings.Grant;

public final class PermissionServiceHelper {

    /** 1 when the user holds the permission item in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return Settings.GRANTS.stream().anyMatch(g -> g.matches(userId, appId, entityNum, permItemId)
                && (g.orgId() == 0 || g.orgId() == orgId)) ? 1 : 0;
    }

    /** Whether the user holds the permission item in some org. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return Settings.GRANTS.stream().anyMatch(g -> g.matches(userId, appId, entityNum, permItemId));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (Grant g : Settings.GRANTS) {
            if (g.matches(userId, appId, entityNum, permItemId)) {
                all |= g.orgId() == 0;
                if (g.orgId() != 0 && !orgs.contains(g.orgId())) {
                    orgs.add(g.orgId());
                }
            }
        }
        return new HasPermOrgResult(all, orgs);
    }

    /** As above; the org view type does not narrow the grants. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum,
            String permItemId) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId);
    }
}
