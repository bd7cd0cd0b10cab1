// Stand-in of the host platform API: multi-language text, a map of locale id -> text (current language from RequestContext).
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> {
    private static final String ZH_CN = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        String v = get(RequestContext.get().getLang());
        if (v == null) v = get(ZH_CN);
        return v == null && !isEmpty() ? values().iterator().next() : v;
    }

    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang(), value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
