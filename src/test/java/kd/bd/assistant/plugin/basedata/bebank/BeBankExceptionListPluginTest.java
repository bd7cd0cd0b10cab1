/*
 * Tests the bank exception list. It lists cloud-sourced branches whose entered province or city
 * differs from the cloud values, and drops a branch once the difference is corrected and confirm
 * is run. The local save helper always sets the same cloud province and city pair, so whether a
 * row matches depends only on its entered text and its cloud flag.
 */
package kd.bd.assistant.plugin.basedata.bebank;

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

class BeBankExceptionListPluginTest {

    static DynamicObject save(String number, boolean cloud, String province, String city) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bd_bebank");
        o.set("number", number);
        o.set("isfromcloud", cloud);
        o.set("provincetxt", province);
        o.set("citytxt", city);
        o.set("provincecloud", "广东");
        o.set("citycloud", "深圳");
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    static List<String> numbers(ListView v) {
        return v.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void listsCloudBranchesWhosePlaceDiffersUntilConfirmed() {
        // 1 matches both cloud values and is excluded; 2 differs in province and 3 in city; 4
        // differs in both but is not from cloud. So only 2 and 3 are listed.
        save("1", true, "广东", "深圳");
        DynamicObject b = save("2", true, "广西", "深圳");
        save("3", true, "广东", "广州");
        save("4", false, "广西", "南宁");
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bd_bebankexception");
        p.setBillFormId("bd_bebank");
        ListView v = Host.open(p);
        assertEquals(List.of("2", "3"), numbers(v));

        // 2 is corrected to the cloud province and saved; after confirm, the list holds only 3.
        b.set("provincetxt", "广东");
        SaveServiceHelper.save(new DynamicObject[]{b});
        v.invokeOperation("confirm");
        assertEquals(List.of("3"), numbers(v));
    }
}
