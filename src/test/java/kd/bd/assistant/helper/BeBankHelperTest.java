/*
 * Exercises BeBankHelper.downloadExecute against a local stub HTTP service that serves branch rows
 * from a temp file. Each test resets the host, points bebankloadurl at the stub, and seeds a CN
 * country, two province/city division pairs and one existing branch. It then checks the returned
 * pair of error text and (changed, message) along with the stored bd_bebank rows. Cases cover
 * insert and update, a second run with nothing new, the interface selected by setting 2, an
 * unreachable service, a concurrent call and a large batch.
 */
package kd.bd.assistant.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Settings;
import kd.bos.stub.bebank.BeBankServiceStub;

class BeBankHelperTest {

    /**
     * Four source rows: one whose number is already stored, one whose province and city are short
     * forms of seeded divisions, one whose city matches no division, and one repeating the first
     * row's branch name under a new number.
     */
    private static final String BRANCHES = "[{cnapNo:'102584000001',subBankName:'工行深圳分行',bankName:'工商银行',province:'广东省',city:'深圳市',updateDate:'20240101'},"
            + "{cnapNo:'103222000002',subBankName:'农行延边支行',bankName:'农业银行',province:'吉林',city:'延边',updateDate:'20240101',isOverTime:'1',endLifeCycle:'2030-12-31'},"
            + "{cnapNo:'104000000003',subBankName:'中行火星支行',bankName:'中国银行',province:'广东省',city:'火星市',updateDate:'20240101'},"
            + "{cnapNo:'105000000004',subBankName:'工行深圳分行',bankName:'工商银行',province:'广东省',city:'深圳市',updateDate:'20240101'}]";

    private HttpServer server;
    private Path file;
    private String url;
    private DynamicObject shenzhen;
    private DynamicObject yanbian;

    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        file = Files.createTempFile("branches", ".json");
        Files.writeString(file, BRANCHES);
        // Port 0 lets the OS pick a free port, which is read back on the next line.
        server = BeBankServiceStub.start(0, file);
        url = "http://localhost:" + server.getAddress().getPort();
        Settings.setPublicParameter("bebankloadurl", url);
        DynamicObject cn = BusinessDataServiceHelper.newDynamicObject("bd_country");
        cn.set("number", "CN");
        SaveServiceHelper.save(new DynamicObject[]{cn});
        // Full names use province_city form, with the province as level-1 parent; the stub rows
        // say 吉林 and 延边, which the import must still match to 吉林省_延边朝鲜族自治州.
        shenzhen = admin("广东省_深圳市", admin("广东省", null));
        yanbian = admin("吉林省_延边朝鲜族自治州", admin("吉林省", null));
        // A branch already stored under the first row's number, so the first import updates it and
        // the failure test can count it as the only row.
        DynamicObject old = BusinessDataServiceHelper.newDynamicObject("bd_bebank");
        old.set("number", "102584000001");
        old.set("union_number", "102584000001");
        old.set("name", "旧名");
        SaveServiceHelper.save(new DynamicObject[]{old});
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private static DynamicObject admin(String fullname, DynamicObject parent) {
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bd_admindivision");
        a.set("fullname", fullname);
        a.set("parent", parent);
        a.set("level", parent == null ? 1 : 2);
        a.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{a});
        return a;
    }

    /**
     * toMap throws on duplicate numbers, so every call also asserts that numbers are unique.
     */
    private static Map<String, DynamicObject> banks() {
        return Stream.of(BusinessDataServiceHelper.load("bd_bebank", "number,name,country,province,city,provincetxt,citytxt,"
                        + "bankcatename,isfromcloud,isoverdue,endlifecycle,onlineupdatetime", null))
                .collect(Collectors.toMap(b -> b.getString("number"), Function.identity()));
    }

    @Test
    void newInterfaceInsertsUpdatesThenIsUpToDate() {
        Pair<String, Pair<Boolean, String>> r = BeBankHelper.downloadExecute();

        // All four source rows are counted, the updated existing one included.
        assertEquals(Pair.of("", Pair.of(true, "成功导入4条数据。")), r);
        Map<String, DynamicObject> banks = banks();
        assertEquals(4, banks.size());
        DynamicObject updated = banks.get("102584000001");
        assertEquals("工行深圳分行", updated.getString("name"));
        assertEquals(shenzhen.getPkValue(), updated.getDynamicObject("city").getPkValue());
        assertEquals(shenzhen.getDynamicObject("parent").getPkValue(), updated.getDynamicObject("province").getPkValue());
        // The existing row keeps isfromcloud false, while an inserted row gets true.
        assertFalse(updated.getBoolean("isfromcloud"));
        DynamicObject yb = banks.get("103222000002");
        assertTrue(yb.getBoolean("isfromcloud"));
        assertEquals(yanbian.getPkValue(), yb.getDynamicObject("city").getPkValue());
        assertEquals("CN", yb.getDynamicObject("country").getString("number"));
        assertEquals("1", yb.getString("isoverdue"));
        assertEquals("农业银行", yb.getString("bankcatename"));
        // %tF prints yyyy-MM-dd, so only the date part is compared.
        assertEquals("2030-12-31", String.format("%tF", yb.getDate("endlifecycle")));
        DynamicObject mars = banks.get("104000000003");
        // No division matches the city, so the reference stays null while the raw texts are kept.
        assertEquals(null, mars.getDynamicObject("city"));
        assertEquals("火星市", mars.getString("citytxt"));
        assertEquals("广东省", mars.getString("provincetxt"));

        // The same data again reports no change and adds no rows.
        assertEquals(Pair.of("", Pair.of(false, "当前已是最新数据。")), BeBankHelper.downloadExecute());
        assertEquals(4, banks().size());
    }

    @Test
    void oldInterfaceReadsGbkFileSkippingTitleAndRepeatedNames() {
        Settings.setBillParameter("bd_bebank", "bebankinterfaceselect", "2");
        Settings.setPublicParameter("bebankloadurl", url + "/eb_cloud_cnaps/download?for=eb");

        // Three rows, not four: 105000000004, which repeats the first branch name, is not stored.
        assertEquals(Pair.of("", Pair.of(true, "成功导入3条数据。")), BeBankHelper.downloadExecute());
        Map<String, DynamicObject> banks = banks();
        assertEquals(3, banks.size());
        assertEquals("工行深圳分行", banks.get("102584000001").getString("name"));
        assertEquals(yanbian.getPkValue(), banks.get("103222000002").getDynamicObject("city").getPkValue());
        assertEquals("火星市", banks.get("104000000003").getString("citytxt"));
    }

    @Test
    void unreachableServiceWritesNothing() {
        // Stopping the stub first makes the connection fail; the seeded branch stays the only row.
        server.stop(0);
        Pair<String, Pair<Boolean, String>> r = BeBankHelper.downloadExecute();
        assertTrue(r.getLeft().startsWith("网址无效"));
        assertEquals(Pair.of(false, "在线更新失败。"), r.getRight());
        assertEquals(1, banks().size());
    }

    @Test
    void callWhileADownloadRunsIsRefused() throws Exception {
        // Accepts a connection but never answers, which holds the first download inside its
        // request.
        ServerSocket hanging = new ServerSocket(0);
        Settings.setPublicParameter("bebankloadurl", "http://localhost:" + hanging.getLocalPort());
        CompletableFuture<Pair<String, Pair<Boolean, String>>> first = CompletableFuture.supplyAsync(BeBankHelper::downloadExecute);
        // accept returns only once the first call has connected, so the second call below overlaps
        // it.
        try (Socket running = hanging.accept()) {
            // The preemptive timeout fails the test if the second call waits instead of being
            // refused at once.
            assertEquals("当前正在进行行名行号更新, 请稍后再试",
                    assertTimeoutPreemptively(Duration.ofSeconds(10), BeBankHelper::downloadExecute).getLeft());
            // Once both sockets are closed, the first call ends and reports the invalid-URL text.
            hanging.close();
        }
        assertTrue(first.get().getLeft().startsWith("网址无效"));
    }

    @Test
    void wholePagesOfNewBranchesAreReportedAsImported() throws Exception {
        // Numbers are 9 plus the index padded to 11 digits, e.g. 42 gives 900000000042, so none
        // clash with the seeded row.
        StringBuilder all = new StringBuilder("[");
        for (int i = 0; i < 10000; i++) {
            all.append(i == 0 ? "" : ",").append("{cnapNo:'9").append(String.format("%011d", i))
                    .append("',subBankName:'支行").append(i).append("',bankName:'工商银行',province:'广东省',city:'深圳市'}");
        }
        Files.writeString(file, all.append("]"));
        // The count must equal all 10000 rows.
        assertEquals(Pair.of("", Pair.of(true, "成功导入10000条数据。")), BeBankHelper.downloadExecute());
    }
}
