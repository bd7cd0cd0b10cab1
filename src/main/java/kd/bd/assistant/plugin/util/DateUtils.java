/*
 * Formats a date as yyyyMMdd in the JVM default time zone.
 */
package kd.bd.assistant.plugin.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 日期格式化为 yyyyMMdd，例如 19700101
     */
    public static String getDateFormat(Date date) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; a null date throws.
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }
}
