// Stand-in of the host platform API: string helpers.
package kd.bos.dataentity.utils;

/**
 * Null-tolerant string checks; substringBeforeLast cuts at the last separator.
 */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String substringBeforeLast(String s, String sep) {
        if (isEmpty(s) || isEmpty(sep)) return s;
        int i = s.lastIndexOf(sep);
        return i < 0 ? s : s.substring(0, i);
    }
}
