// Stand-in of the host platform API: the current user, org and language, settable by tests.
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext global = new RequestContext();
    private static final ThreadLocal<RequestContext> LOCAL = new ThreadLocal<>();

    private long currUserId = 1L;
    private long orgId = 100000L;
    private String lang = "zh_CN";

    /** The context of this thread: the one set for it (a pool task's), else the global one. */
    public static RequestContext get() {
        RequestContext c = LOCAL.get();
        return c != null ? c : global;
    }

    /** Sets this thread's context; null returns the thread to the global one. */
    public static void set(RequestContext c) {
        if (c == null) {
            LOCAL.remove();
        } else {
            LOCAL.set(c);
        }
    }

    /** Back to the defaults: user 1, org 100000, language zh_CN. */
    public static void reset() {
        LOCAL.remove();
        global = new RequestContext();
    }

    public long getCurrUserId() { return currUserId; }
    public void setCurrUserId(long currUserId) { this.currUserId = currUserId; }
    public String getUserId() { return String.valueOf(currUserId); }
    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public String getLang() { return lang; }
    public void setLang(String lang) { this.lang = lang; }
}
