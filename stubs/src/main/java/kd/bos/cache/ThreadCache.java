// Stand-in of the host platform API: a cache of values computed on the current thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    /** The value cached under key on this thread, else the supplier's (kept; a null only when cacheNull). */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier, boolean cacheNull) {
        Map<String, Object> values = VALUES.get();
        if (values.containsKey(key)) {
            return (T) values.get(key);
        }
        T value = supplier.get();
        if (value != null || cacheNull) {
            values.put(key, value);
        }
        return value;
    }

    public static void clear() {
        VALUES.remove();
    }
}
