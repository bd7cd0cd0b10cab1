// Stand-in of the host platform API: org structure look-ups over the bos_org_structure records.
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrgUnitServiceHelper {

    /** The administrative org view. */
    private static final long ADMIN_VIEW = 1L;

    /** The given orgs that stand in the administrative view (only enabled ones when onlyEnable), in a new list. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean onlyEnable) {
        List<QFilter> filters = new ArrayList<>(List.of(new QFilter("view", "=", ADMIN_VIEW), new QFilter("org", "in", orgIds)));
        if (onlyEnable) {
            filters.add(new QFilter("org.enable", "=", true));
        }
        List<Long> admins = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org", filters.toArray(new QFilter[0]))) {
            if (!admins.contains(row.getLong("org"))) {
                admins.add(row.getLong("org"));
            }
        }
        return admins;
    }

    /** All orgs below the given ones in the view (through parent links), with the given ones first when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent",
                new QFilter[] { new QFilter("view", "=", viewId) })) {
            children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row.getLong("org"));
        }
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        Deque<Long> todo = new ArrayDeque<>(orgIds);
        Set<Long> expanded = new HashSet<>();
        while (!todo.isEmpty()) {
            Long id = todo.poll();
            if (expanded.add(id)) {
                for (Long child : children.getOrDefault(id, List.of())) {
                    result.add(child);
                    todo.add(child);
                }
            }
        }
        return new ArrayList<>(result);
    }

    /** The order of org structure rows: by their path in the tree. */
    public static String getOrgStructureSortFields() {
        return "longnumber";
    }
}
