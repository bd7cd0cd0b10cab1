// Stand-in of the host platform API: a lock by key, held by one DLock at a time within this process.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DLock implements AutoCloseable {

    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** True when this lock now holds the key (or already did); false while another DLock holds it. */
    public boolean tryLock() {
        return HELD.putIfAbsent(key, this) == null || HELD.get(key) == this;
    }

    public void unlock() {
        HELD.remove(key, this);
    }

    @Override
    public void close() {
        unlock();
    }

    public static void releaseAll() {
        HELD.clear();
    }
}
