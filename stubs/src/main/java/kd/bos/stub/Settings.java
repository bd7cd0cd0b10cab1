// Stand-in of the host platform API: the host settings tests can set (permissions, parameters, coding rules, control views) and read (logs), and their reset.
package kd.bos.stub;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.log.api.AppLogInfo;

/**
 * User, org and language: {@code RequestContext.get().setCurrUserId(..) / setOrgId(..) / setLang(..)}.
 * Permissions: {@link #GRANTS} (by default one grant of everything to everyone; clear it, then {@link #grant}).
 * Parameters: {@link #setPublicParameter}, {@link #setBillParameter}. Coding rules: entity numbers in
 * {@link #CODE_RULES}. Control views: entity number to org view id in {@link #CTRL_VIEWS}. Operation logs
 * given to ILogService: {@link #LOGS}. {@link #reset()} restores all of these, and clears caches and locks.
 */
public final class Settings {

    /** A granted permission item; a user or org of 0, or a null part, matches any (org 0 = all orgs). */
    public record Grant(long userId, long orgId, String appId, String entity, String permItem) {

        public boolean matches(long user, String app, String entityNum, String item) {
            return (userId == 0 || userId == user) && (appId == null || appId.equals(app))
                    && (entity == null || entity.equals(entityNum)) && (permItem == null || permItem.equals(item));
        }
    }

    public static final List<Grant> GRANTS = new CopyOnWriteArrayList<>();
    public static final Map<String, Object> PUBLIC_PARAMS = new ConcurrentHashMap<>();
    public static final Map<String, Map<String, Object>> BILL_PARAMS = new ConcurrentHashMap<>();
    public static final Set<String> CODE_RULES = ConcurrentHashMap.newKeySet();
    public static final Map<String, Long> CTRL_VIEWS = new ConcurrentHashMap<>();
    public static final List<AppLogInfo> LOGS = new CopyOnWriteArrayList<>();

    static {
        reset();
    }

    public static void grant(long userId, long orgId, String appId, String entity, String permItem) {
        GRANTS.add(new Grant(userId, orgId, appId, entity, permItem));
    }

    /** Sets a public system parameter; null removes it. */
    public static void setPublicParameter(String key, Object value) {
        if (value == null) {
            PUBLIC_PARAMS.remove(key);
        } else {
            PUBLIC_PARAMS.put(key, value);
        }
    }

    /** Sets a parameter of a bill (form id); null removes it. */
    public static void setBillParameter(String formId, String key, Object value) {
        Map<String, Object> params = BILL_PARAMS.computeIfAbsent(formId, k -> new ConcurrentHashMap<>());
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    public static void reset() {
        RequestContext.reset();
        GRANTS.clear();
        grant(0, 0, null, null, null);
        PUBLIC_PARAMS.clear();
        BILL_PARAMS.clear();
        CODE_RULES.clear();
        CTRL_VIEWS.clear();
        LOGS.clear();
        ThreadCache.clear();
        AppCache.clearAll();
        DLock.releaseAll();
    }
}
