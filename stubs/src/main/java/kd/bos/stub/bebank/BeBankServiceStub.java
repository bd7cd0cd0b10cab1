// Stand-in of the outside bank-branch download service (BeBankHelper's BEBANK_HOST): serves a branch data file on localhost.
package kd.bos.stub.bebank;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The data file is a JSON array of branches: {"cnapNo", "subBankName", "bankName", "province", "city",
 * "isOverTime" ("0"/"1", default "0"), "endLifeCycle" (yyyy-MM-dd), "updateDate" (yyyy-MM-dd or yyyyMMdd, the day
 * the branch last changed; none = always sent)}. It is read again on each request.
 * <ul>
 * <li>{@code GET /eb_cloud_cnaps/api/branches?since=yyyyMMdd&pageNo=N}: one line of JSON {"data":[...]}, the
 * branches changed on or after since, pages of up to 10000 from page 1.</li>
 * <li>{@code GET /eb_cloud_cnaps/download?for=eb}: every branch as GBK tab-separated lines after a title row:
 * 联行号, 银行类别, 省份, 城市, 更新日期, 支行名称, 是否过期.</li>
 * </ul>
 * Start: {@code mvn -q exec:java -Dexec.mainClass=kd.bos.stub.bebank.BeBankServiceStub -Dexec.args="8089 branches.json"}
 * and set the public parameter bebankloadurl to http://localhost:8089 (old interface: the download URL itself).
 */
public final class BeBankServiceStub {

    static final int PAGE_SIZE = 10000;
    private static final Charset GBK = Charset.forName("GBK");
    private static final String[] TSV_FIELDS = {"cnapNo", "bankName", "province", "city", "updateDate", "subBankName", "isOverTime"};
    private static final String TITLE = "\"联行号\"\t\"银行类别\"\t\"省份\"\t\"城市\"\t\"更新日期\"\t\"支行名称\"\t\"是否过期\"";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Bank-branch service on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts serving the file on localhost (port 0 picks a free port; read it from getAddress()). */
    public static HttpServer start(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/eb_cloud_cnaps/api/branches", ex -> serve(ex, () -> branches(file, query(ex))));
        server.createContext("/eb_cloud_cnaps/download", ex -> serve(ex, () -> download(file, query(ex))));
        server.start();
        return server;
    }

    private interface Body {
        byte[] get() throws IOException;
    }

    private static void serve(HttpExchange ex, Body body) throws IOException {
        byte[] bytes;
        int status = 200;
        try {
            bytes = body.get();
        } catch (IllegalArgumentException e) {
            status = 400;
            bytes = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        if (bytes == null) {
            status = 404;
            bytes = new byte[0];
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] branches(Path file, Map<String, String> query) throws IOException {
        String since = query.getOrDefault("since", "");
        int pageNo = Integer.parseInt(query.getOrDefault("pageNo", "1"));
        if (!since.matches("\\d{8}|") || pageNo < 1) {
            throw new IllegalArgumentException("since=yyyyMMdd and pageNo>=1 expected");
        }
        List<Object> changed = read(file).stream()
                .filter(b -> since.compareTo(day(((JSONObject) b).getString("updateDate"))) <= 0).toList();
        int from = Math.min((pageNo - 1) * PAGE_SIZE, changed.size());
        JSONObject page = new JSONObject();
        page.put("data", changed.subList(from, Math.min(from + PAGE_SIZE, changed.size())));
        return (JSON.toJSONString(page) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] download(Path file, Map<String, String> query) throws IOException {
        if (!"eb".equals(query.get("for"))) {
            return null;
        }
        StringBuilder sb = new StringBuilder(TITLE).append('\n');
        for (Object branch : read(file)) {
            sb.append(Arrays.stream(TSV_FIELDS).map(f -> Objects.toString(((JSONObject) branch).get(f), ""))
                    .collect(Collectors.joining("\t"))).append('\n');
        }
        return sb.toString().getBytes(GBK);
    }

    private static JSONArray read(Path file) throws IOException {
        JSONArray branches = JSON.parseArray(Files.readString(file, StandardCharsets.UTF_8));
        branches.forEach(b -> ((JSONObject) b).putIfAbsent("isOverTime", "0"));
        return branches;
    }

    /** yyyyMMdd of a date text; "99999999" (always changed) for none. */
    private static String day(String date) {
        String digits = date == null ? "" : date.replaceAll("\\D", "");
        return digits.length() >= 8 ? digits.substring(0, 8) : "99999999";
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
