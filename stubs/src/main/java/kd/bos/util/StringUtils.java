// Stand-in of the host platform API: string checks.
package kd.bos.util;

public final class StringUtils {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
