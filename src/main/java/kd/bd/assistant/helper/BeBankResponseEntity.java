/*
 * Carries one page of the branch interface response; data holds that page's records.
 */
package kd.bd.assistant.helper;

import java.util.List;

/**
 * 银企行名行号接口的一页返回
 */
public class BeBankResponseEntity {
    public List<BeBank> data;
}
