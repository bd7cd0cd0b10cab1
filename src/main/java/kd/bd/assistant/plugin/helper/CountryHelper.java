/*
 * Builds a new equality filter on the number field on each call, matching code CN.
 */
package kd.bd.assistant.plugin.helper;

import kd.bos.orm.query.QFilter;

/**
 * 国家地区工具
 */
public class CountryHelper {

    /**
     * 中国的国家地区编码
     */
    private static final String CHINA_NUMBER = "CN";

    /**
     * bd_country 中选出中国的过滤条件
     */
    public static QFilter getChinaFilter() {
        return new QFilter("number", "=", CHINA_NUMBER);
    }
}
