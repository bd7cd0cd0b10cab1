package kd.bd.assistant.helper;

import java.util.Date;

/**
 * 银企接口返回的一条行名行号
 */
public class BeBank {
    /** 联行号 */
    public String cnapNo;
    /** 支行名称 */
    public String subBankName;
    /** 银行类别 */
    public String bankName;
    /** 省 */
    public String province;
    /** 市 */
    public String city;
    /** 是否过期 */
    public String isOverTime;
    /** 生命周期截止日 */
    public Date endLifeCycle;
}
