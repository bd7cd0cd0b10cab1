/*
 * Each constant pairs a filter-table comparison id with a localized display name and an optional
 * JavaScript template. Lookups scan values() linearly through of, which containById and
 * isNotSupportType reuse; getJs fills a template with a variable name and an already-quoted value.
 * The relative-date constants have no template, so isNotSupportType must be false before getJs is
 * called, which throws for them.
 */
package kd.bd.assistant.plugin.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 过滤条件的比较符：id 为过滤表格中的比较符标识，js 为转换出的前端表达式模板（%1$s 变量名，%2$s 比较值，
 * 比较值已带单引号，多个值以逗号分隔）。相对日期的比较符没有 js，不能用于发票规则。
 */
public enum CompareTypeEnum {
    /**
     * Plain %s templates take var, then value: EQUAL with x and 'a' gives x == 'a'.
     */
    EQUAL("=", "等于", "%s == %s"),
    NOT_EQUAL("<>", "不等于", "%s != %s"),
    GREATER(">", "大于", "%s > %s"),
    GREATER_EQUAL(">=", "大于或等于", "%s >= %s"),
    LESS("<", "小于", "%s < %s"),
    LESS_EQUAL("<=", "小于或等于", "%s <= %s"),
    /**
     * Indexed arguments put the value first: var x with value 'a','b' gives ['a','b'].indexOf(x)
     * >= 0.
     */
    IN("in", "在其中", "[%2$s].indexOf(%1$s) >= 0"),
    NOT_IN("not in", "不在其中", "[%2$s].indexOf(%1$s) < 0"),
    LIKE("like", "包含", "%s.indexOf(%s) >= 0"),
    NOT_LIKE("not like", "不包含", "%s.indexOf(%s) < 0"),
    STARTS_WITH("starts with", "开头是", "%s.indexOf(%s) == 0"),
    /**
     * Only %1$s is used, so the value argument is ignored: var x gives (x == null || x === '').
     */
    IS_NULL("is null", "为空", "(%1$s == null || %1$s === '')"),
    IS_NOT_NULL("is not null", "不为空", "(%1$s != null && %1$s !== '')"),
    THIS_WEEK("this week", "本周", null),
    LAST_WEEK("last week", "上周", null),
    NEXT_WEEK("next week", "下周", null),
    THIS_MONTH("this month", "本月", null),
    LAST_MONTH("last month", "上月", null),
    NEXT_MONTH("next month", "下月", null),
    PAST_THREE_MONTHS("past three months", "过去三个月", null),
    NEXT_THREE_MONTHS("next three months", "未来三个月", null),
    THIS_QUARTER("this quarter", "本季度", null),
    LAST_QUARTER("last quarter", "上季度", null),
    NEXT_QUARTER("next quarter", "下季度", null);

    private final String id;
    private final String showName;
    private final String js;

    CompareTypeEnum(String id, String showName, String js) {
        this.id = id;
        this.showName = showName;
        this.js = js;
    }

    /**
     * 按标识取比较符，不支持的返回 null
     */
    public static CompareTypeEnum of(String id) {
        for (CompareTypeEnum type : values()) {
            // type.id is never null, so a null or unknown id falls through to null.
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }

    public static boolean containById(String id) {
        return of(id) != null;
    }

    /**
     * 是否为不能转换成 js 的相对日期比较符（本周、上月、未来三个月、本季度等）
     */
    public static boolean isNotSupportType(String id) {
        CompareTypeEnum type = of(id);
        // An unknown id also returns false, so false does not mean the id is supported.
        return type != null && type.js == null;
    }

    public String getShowName() {
        // The resource key comes from the constant name, e.g. CompareTypeEnum_LIKE.
        return ResManager.loadKDString(showName, "CompareTypeEnum_" + name(), "bd-assistant-formplugin");
    }

    /**
     * @param var   变量名
     * @param value 比较值，如 'a' 或 'a','b'
     */
    public String getJs(String var, String value) {
        if (js == null) {
            throw new IllegalStateException("No js for compare type " + id);
        }
        return String.format(js, var, value);
    }
}
