package kd.bd.assistant.plugin.er.invoicecloud.cache.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票云接入信息：按税号取发票云配置（er_bd_kdinvoicecloudcfg）中保存的组织标识、密钥和加密密钥，
 * 按税号缓存；税号没有配置时返回 null。
 */
public class KingdeeInvoiceCloudConfig {

    private static final String ENTITY = "er_bd_kdinvoicecloudcfg";

    private static final String FIELDS = "client_id,client_secret,encrypt_key";

    private static final String CACHE_KEY = "kdinvoicecloudcfg:";

    public static String getClientId(String taxRegNum) {
        return getConfig(taxRegNum, 0);
    }

    public static String getClientSecret(String taxRegNum) {
        return getConfig(taxRegNum, 1);
    }

    public static String getEncryptKey(String taxRegNum) {
        return getConfig(taxRegNum, 2);
    }

    private static String getConfig(String taxRegNum, int index) {
        AppCache cache = AppCache.get("er");
        String[] config = cache.get(CACHE_KEY + taxRegNum, String[].class);
        if (config == null) {
            DynamicObject cfg = QueryServiceHelper.queryOne(ENTITY, FIELDS,
                    new QFilter[] {new QFilter("taxregnum", "=", taxRegNum)});
            if (cfg == null) {
                return null;
            }
            config = new String[] {cfg.getString("client_id"), cfg.getString("client_secret"), cfg.getString("encrypt_key")};
            cache.put(CACHE_KEY + taxRegNum, config);
        }
        return config[index];
    }
}
