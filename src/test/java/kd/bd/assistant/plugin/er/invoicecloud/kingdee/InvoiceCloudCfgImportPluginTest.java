/*
 * Tests importing invoice cloud configs keyed by org number. A row with an unknown org fails. A
 * blank tax number is filled from an existing config for the org or, failing that, from the org's
 * own tax number, and a row for an org with neither fails. row builds one row with fixed client
 * values.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import static kd.bd.assistant.plugin.er.invoicecloud.kingdee.InvoiceCloudCfgPluginTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

class InvoiceCloudCfgImportPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    static JSONObject row(String org, String tax) {
        JSONObject r = new JSONObject();
        r.put("org", new JSONObject().fluentPut("number", org));
        r.put("taxregnum", tax);
        r.put("client_id", "id");
        r.put("clients", "c");
        r.put("clientkey", "k");
        return r;
    }

    @Test
    void importFillsTaxNumbersAndSkipsBadRows() {
        // A has only an org tax number, B has both an org tax number and a config with CFGB, and C
        // has neither.
        save("bos_org", "number", "A", "ftaxregnum", "TAXA");
        Object b = save("bos_org", "number", "B", "ftaxregnum", "ORGB").getPkValue();
        save("bos_org", "number", "C");
        save("er_bd_kdinvoicecloudcfg", "org", b, "taxregnum", "CFGB");
        ImportLogger logger = new ImportLogger();

        // Row 1 names an unknown org, rows 2 and 3 give an empty or null tax number, and row 4 is
        // C.
        Host.importRows("er_bd_kdinvoicecloudcfg", logger, row("X", "T"), row("A", ""), row("B", null), row("C", ""));

        assertEquals(List.of("1: 编码为X的公司组织编码不正确，导入失败。", "4: 编码为C的公司，需在“发票云配置”中补齐税号。"),
                logger.getMessages());
        // Two of the four rows fail, leaving A and B.
        assertEquals(2, logger.getFailed());
        // Joins each row's org number and tax number and sorts them: A was filled with TAXA, and B
        // has CFGB rather than its org's ORGB.
        List<String> saved = QueryServiceHelper.query("er_bd_kdinvoicecloudcfg", "org.number o,taxregnum",
                new QFilter[]{new QFilter("enable", "=", true)}).stream()
                .map(r -> r.getString("o") + r.getString("taxregnum")).sorted().collect(Collectors.toList());
        assertEquals(List.of("ATAXA", "BCFGB"), saved);
    }
}
