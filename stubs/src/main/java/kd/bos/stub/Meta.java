// Stand-in of the host platform API: reads the project's metadata JSON files (src/main/resources/metadata).
package kd.bos.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

public final class Meta {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();
    private static final Object NONE = new Object();
    public static final String PRESET = "preset-data";

    /** The parsed metadata file {@code metadata/<id>.json}, or null. Field order is kept. */
    public static JSONObject get(String id) {
        if (id == null) return null;
        Object o = CACHE.computeIfAbsent(id, k -> {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + k + ".json")) {
                return in == null ? NONE : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (Exception e) {
                throw new IllegalStateException("bad metadata " + k, e);
            }
        });
        return o == NONE ? null : (JSONObject) o;
    }

    /** All metadata ids found in the metadata folders of the class path (the preset data file excluded). */
    public static Set<String> ids() {
        Set<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> urls = Meta.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    try (Stream<Path> files = Files.list(Paths.get(url.toURI()))) {
                        files.map(p -> p.getFileName().toString()).forEach(n -> add(ids, n));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> es = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (es.hasMoreElements()) {
                        String n = es.nextElement().getName();
                        if (n.startsWith("metadata/") && n.indexOf('/', 9) < 0) add(ids, n.substring(9));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }

    private static void add(Set<String> ids, String file) {
        if (file.endsWith(".json") && !file.equals(PRESET + ".json")) ids.add(file.substring(0, file.length() - 5));
    }
}
