/*
 * Each getter issues its own single-row query on the config entity filtered by taxregnum,
 * selecting all three columns but returning one.
 */
package kd.bd.assistant.plugin.er.invoicecloud.cache.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票云接入信息：按税号取发票云配置（er_bd_kdinvoicecloudcfg）中保存的组织标识、密钥和加密密钥，
 * 每次调用时读取当前保存的配置；税号没有配置时返回 null。
 */
public class KingdeeInvoiceCloudConfig {

    private static final String ENTITY = "er_bd_kdinvoicecloudcfg";

    private static final String FIELDS = "client_id,client_secret,encrypt_key";

    public static String getClientId(String taxRegNum) {
        return getConfig(taxRegNum, "client_id");
    }

    public static String getClientSecret(String taxRegNum) {
        return getConfig(taxRegNum, "client_secret");
    }

    public static String getEncryptKey(String taxRegNum) {
        return getConfig(taxRegNum, "encrypt_key");
    }

    private static String getConfig(String taxRegNum, String field) {
        DynamicObject cfg = QueryServiceHelper.queryOne(ENTITY, FIELDS,
                new QFilter[] {new QFilter("taxregnum", "=", taxRegNum)});
        // With no matching row every getter returns null; fetching all three values takes three
        // separate queries.
        return cfg == null ? null : cfg.getString(field);
    }
}
