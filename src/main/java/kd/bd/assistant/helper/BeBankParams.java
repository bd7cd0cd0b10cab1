/*
 * Bundles the values used to process one bank branch record into final public fields set once by
 * the constructor, whose twelve arguments follow declaration order. Nothing is validated or
 * copied: nulls, the country DynamicObject and both Date references are stored as passed, so a
 * later change to a passed Date is seen through this object.
 */
package kd.bd.assistant.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 处理一条行名行号所需的数据
 */
public class BeBankParams {
    public final String unionNumber;
    public final String name;
    public final String bankCateName;
    public final String provinceStr;
    public final String municipality;
    public final String provinceTxt;
    public final String cityTxt;
    public final DynamicObject countryObj;
    public final long userId;
    public final Date currTime;
    public final String isOverDue;
    public final Date endLifeCycle;

    public BeBankParams(String unionNumber, String name, String bankCateName, String provinceStr, String municipality,
            String provinceTxt, String cityTxt, DynamicObject countryObj, long userId, Date currTime, String isOverDue,
            Date endLifeCycle) {
        this.unionNumber = unionNumber;
        this.name = name;
        this.bankCateName = bankCateName;
        this.provinceStr = provinceStr;
        this.municipality = municipality;
        this.provinceTxt = provinceTxt;
        this.cityTxt = cityTxt;
        this.countryObj = countryObj;
        this.userId = userId;
        this.currTime = currTime;
        this.isOverDue = isOverDue;
        this.endLifeCycle = endLifeCycle;
    }
}
