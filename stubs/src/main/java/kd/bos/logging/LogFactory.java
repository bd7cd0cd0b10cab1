// Stand-in of the host platform API: makes the logger of a class.
package kd.bos.logging;

public final class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
