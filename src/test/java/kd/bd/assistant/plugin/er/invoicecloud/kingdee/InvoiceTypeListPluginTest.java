/*
 * Checks that the invoice type list omits the type numbered "0": three types are saved, and the
 * opened list is expected to show only 01 and 02, in that order.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class InvoiceTypeListPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void listLeavesOutTypeZero() {
        // "01" and "02" start with 0 yet are kept, so the exclusion matches the whole number "0",
        // not a prefix.
        for (String number : new String[]{"0", "01", "02"}) {
            DynamicObject type = BusinessDataServiceHelper.newDynamicObject("er_invoicetype");
            type.set("number", number);
            SaveServiceHelper.save(new DynamicObject[]{type});
        }
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("er_invoicetype");

        ListView list = Host.open(p);

        List<String> numbers = list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
        assertEquals(List.of("01", "02"), numbers);
    }
}
