// Stand-in of the host platform API: the single in-memory H2 store; tables from metadata, the ORM (load/save/delete/query), transactions.
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Keeps all entity data in one in-memory H2 connection, which conn() opens and prepares on first
 * use through reset(); reset drops everything, creates a table for each stored header and entry
 * type, plus a "_L" table for multi-language text, and saves the preset rows. save and write
 * insert or update a header and then, recursively, its entry rows inside begin/end, where a nested
 * begin sets a savepoint rather than starting a new transaction. read rebuilds objects with their
 * texts and entries, splitting key lists into chunks of 1000. load and query turn each header into
 * flat Ctx rows along the deepest entry chain that the paths reach, then filter them with QFilter;
 * query also sorts the rows and cuts them to top. toLong, toBool, toDecimal, toDate, same and
 * compare give the loose conversion, equality and ordering that filters and sorts use.
 */
public final class Store {
    private static final String URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1";
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static final Deque<Savepoint> SAVEPOINTS = new ArrayDeque<>();
    private static Connection conn;
    private static boolean ready;
    private static int depth;

    // ---------------------------------------------------------------- database, schema, reset

    /** The single connection; the first use creates the tables (reset). */
    public static synchronized Connection conn() {
        try {
            if (conn == null) conn = DriverManager.getConnection(URL);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        if (!ready) reset();
        return conn;
    }

    /** Drops everything, creates the tables of every entity in the metadata, loads preset-data.json. */
    public static synchronized void reset() {
        ready = true;
        Connection c = conn();
        try {
            if (!c.getAutoCommit()) {
                c.rollback();
                c.setAutoCommit(true);
            }
            depth = 0;
            SAVEPOINTS.clear();
            exec("DROP ALL OBJECTS");
            Set<String> done = new HashSet<>();
            for (String id : Meta.ids()) {
                JSONObject m = Meta.get(id);
                if (m.getString("table") != null && (m.getString("entity") == null || id.equals(m.getString("entity")))) create(EntityMetadataCache.getDataEntityType(id), done);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        JSONObject preset = Meta.get(Meta.PRESET);
        if (preset != null) for (String entity : preset.keySet()) {
            MainEntityType t = type(entity);
            List<DynamicObject> rows = new ArrayList<>();
            for (Object r : (JSONArray) preset.get(entity)) {
                DynamicObject o = new DynamicObject(t);
                ((JSONObject) r).forEach(o::set);
                rows.add(o);
            }
            save(rows.toArray(new DynamicObject[0]), false);
        }
    }

    private static void create(EntityType t, Set<String> done) throws SQLException {
        if (t.getAlias() == null) return;
        if (done.add(t.getAlias().toLowerCase())) {
            StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS " + t.getAlias() + " (" + t.getPkColumn() + " BIGINT PRIMARY KEY");
            if (t.getParentColumn() != null) sb.append(", ").append(t.getParentColumn()).append(" BIGINT DEFAULT 0");
            for (FieldProp p : columns(t)) sb.append(", ").append(p.getAlias()).append(' ').append(sqlType(p.getType()));
            exec(sb.append(')').toString());
            if (!langs(t).isEmpty()) {
                sb = new StringBuilder("CREATE TABLE IF NOT EXISTS " + t.getAlias() + "_L (fpkid BIGINT PRIMARY KEY, " + t.getPkColumn() + " BIGINT, flocaleid VARCHAR(20)");
                for (FieldProp p : langs(t)) sb.append(", ").append(p.getAlias()).append(" VARCHAR DEFAULT ''");
                exec(sb.append(')').toString());
            }
        }
        for (EntryProp e : entries(t)) create(e.getDynamicCollectionItemPropertyType(), done);
    }

    private static String sqlType(String type) {
        switch (type) {
            case "integer": return "INT DEFAULT 0";
            case "long": case "basedata": return "BIGINT DEFAULT 0";
            case "decimal": return "DECIMAL(38,10) DEFAULT 0";
            case "boolean": return "CHAR(1) DEFAULT '0'";
            case "date": case "datetime": return "TIMESTAMP";
            default: return "VARCHAR DEFAULT ''";
        }
    }

    private static void exec(String sql) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    /** Fields kept in the row's own table (id and multi-language text excluded; seq included). */
    private static List<FieldProp> columns(EntityType t) {
        List<FieldProp> l = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties())
            if (p instanceof FieldProp && !(p instanceof EntryProp) && !"id".equals(p.getName()) && !"multilang".equals(((FieldProp) p).getType())) l.add((FieldProp) p);
        return l;
    }

    private static List<FieldProp> langs(EntityType t) {
        List<FieldProp> l = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) if (p instanceof FieldProp && "multilang".equals(((FieldProp) p).getType())) l.add((FieldProp) p);
        return l;
    }

    private static List<EntryProp> entries(EntityType t) {
        List<EntryProp> l = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) if (p instanceof EntryProp) l.add((EntryProp) p);
        return l;
    }

    /** The stored entity type of an entity id; fails when there is no metadata or no table. */
    public static MainEntityType type(String entity) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        if (t == null || t.getAlias() == null) throw new IllegalArgumentException("no stored entity metadata: " + entity);
        return t;
    }

    public static long genLongId() {
        return IDS.incrementAndGet();
    }

    // ---------------------------------------------------------------- transactions

    public static synchronized void begin() {
        try {
            Connection c = conn();
            if (depth++ == 0) c.setAutoCommit(false);
            else SAVEPOINTS.push(c.setSavepoint());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void end(boolean rollback) {
        if (depth == 0) return;
        try {
            if (--depth == 0) {
                if (rollback) conn.rollback();
                else conn.commit();
                conn.setAutoCommit(true);
            } else {
                Savepoint sp = SAVEPOINTS.pop();
                if (rollback) conn.rollback(sp);
                else conn.releaseSavepoint(sp);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Binds parameters: dates as timestamps, booleans as '1'/'0', objects as their ids, other types as text. */
    public static void bind(PreparedStatement ps, Collection<?> params) throws SQLException {
        int i = 1;
        for (Object v : params) {
            if (v instanceof Date && !(v instanceof Timestamp)) v = new Timestamp(((Date) v).getTime());
            else if (v instanceof Boolean) v = (Boolean) v ? "1" : "0";
            else if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
            else if (v != null && !(v instanceof Number || v instanceof String || v instanceof Timestamp)) v = v.toString();
            ps.setObject(i++, v);
        }
    }

    private static void update(String sql, List<Object> params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    private static List<List<Long>> chunks(Collection<Long> keys) {
        List<List<Long>> l = new ArrayList<>();
        if (keys == null) l.add(null);
        else {
            List<Long> all = new ArrayList<>(keys);
            for (int i = 0; i < all.size(); i += 1000) l.add(all.subList(i, Math.min(all.size(), i + 1000)));
        }
        return l;
    }

    private static String in(String col, List<Long> keys) {
        return keys == null ? "" : " WHERE " + col + " IN (" + "?,".repeat(keys.size() - 1) + "?)";
    }

    // ---------------------------------------------------------------- reading

    /** Rows of t (all, or those whose column col is in keys) with their multi-language texts and entries, as {col value, object}. */
    private static synchronized List<Object[]> read(EntityType t, String col, Collection<Long> keys) {
        List<Object[]> out = new ArrayList<>();
        if (t.getAlias() == null || keys != null && keys.isEmpty()) return out;
        String order = t.getParentColumn() == null ? t.getPkColumn() : t.getParentColumn() + (t.findProperty("seq") != null ? ", fseq, " : ", ") + t.getPkColumn();
        List<FieldProp> cols = columns(t);
        for (List<Long> chunk : chunks(keys)) {
            String sql = "SELECT * FROM " + t.getAlias() + in(col, chunk) + " ORDER BY " + order;
            try (PreparedStatement ps = conn().prepareStatement(sql)) {
                if (chunk != null) bind(ps, chunk);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        DynamicObject o = new DynamicObject(t);
                        o.set("id", rs.getLong(t.getPkColumn()));
                        for (FieldProp p : cols) o.set(p.getName(), readValue(rs, p));
                        out.add(new Object[]{rs.getLong(col), o});
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " in " + sql, e);
            }
        }
        if (out.isEmpty()) return out;
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        for (Object[] r : out) byId.put(toLong(((DynamicObject) r[1]).getPkValue()), (DynamicObject) r[1]);
        Collection<Long> ids = keys == null ? null : byId.keySet();
        List<FieldProp> langs = langs(t);
        if (!langs.isEmpty()) for (List<Long> chunk : chunks(ids)) {
            String sql = "SELECT * FROM " + t.getAlias() + "_L" + in(t.getPkColumn(), chunk);
            try (PreparedStatement ps = conn().prepareStatement(sql)) {
                if (chunk != null) bind(ps, chunk);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        DynamicObject o = byId.get(rs.getLong(t.getPkColumn()));
                        if (o != null) for (FieldProp p : langs) ((LocaleString) o.get(p.getName())).put(rs.getString("flocaleid"), rs.getString(p.getAlias()));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " in " + sql, e);
            }
        }
        for (EntryProp e : entries(t)) {
            EntityType it = e.getDynamicCollectionItemPropertyType();
            for (Object[] r : read(it, it.getParentColumn(), ids)) {
                DynamicObject owner = byId.get((Long) r[0]);
                if (owner != null) owner.getDynamicObjectCollection(e.getName()).add((DynamicObject) r[1]);
            }
        }
        return out;
    }

    private static boolean stored(EntityType t, long id) {
        String sql = "SELECT 1 FROM " + t.getAlias() + " WHERE " + t.getPkColumn() + " = ?";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, List.of(id));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    private static Object readValue(ResultSet rs, FieldProp p) throws SQLException {
        String c = p.getAlias();
        switch (p.getType()) {
            case "integer": return rs.getInt(c);
            case "long": case "basedata": return rs.getLong(c);
            case "decimal": return rs.getBigDecimal(c);
            case "boolean": return "1".equals(rs.getString(c));
            case "date": case "datetime": {
                Timestamp ts = rs.getTimestamp(c);
                return ts == null ? null : new Date(ts.getTime());
            }
            default: return rs.getString(c);
        }
    }

    private static List<DynamicObject> heads(MainEntityType t, Collection<Long> ids) {
        List<DynamicObject> l = new ArrayList<>();
        for (Object[] r : read(t, t.getPkColumn(), ids)) l.add((DynamicObject) r[1]);
        return l;
    }

    /** Stored objects with these primary keys, in the order given (missing ones left out). */
    public static List<DynamicObject> loadByIds(MainEntityType t, Collection<?> pks) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Object pk : pks) ids.add(toLong(pk));
        Map<Long, DynamicObject> m = new HashMap<>();
        for (DynamicObject o : heads(t, ids)) m.put(toLong(o.getPkValue()), o);
        List<DynamicObject> l = new ArrayList<>();
        for (Long id : ids) if (m.containsKey(id)) l.add(m.get(id));
        return l;
    }

    /** The referenced base-data object (null when missing). */
    public static DynamicObject loadRef(String entity, long id) {
        List<DynamicObject> l = loadByIds(type(entity), List.of(id));
        return l.isEmpty() ? null : l.get(0);
    }

    /** Stored objects that the filters select (null filters = all), by primary key order. */
    public static List<DynamicObject> load(MainEntityType t, QFilter[] filters) {
        List<EntityType> chain = chain(t, fields(filters));
        List<DynamicObject> l = new ArrayList<>();
        for (DynamicObject h : heads(t, idHint(filters))) {
            for (Ctx c : expand(h, chain)) if (c.matches(filters)) {
                l.add(h);
                break;
            }
        }
        return l;
    }

    private static List<String> fields(QFilter[] filters) {
        List<String> l = new ArrayList<>();
        if (filters != null) for (QFilter f : filters) if (f != null) f.collectFields(l);
        return l;
    }

    private static Collection<Long> idHint(QFilter[] filters) {
        Set<Long> ids = null;
        if (filters != null) for (QFilter f : filters) {
            List<Object> v = f == null ? null : f.idValues();
            if (v == null) continue;
            Set<Long> s = new TreeSet<>();
            for (Object o : v) s.add(toLong(o));
            if (ids == null) ids = s;
            else ids.retainAll(s);
        }
        return ids;
    }

    // ---------------------------------------------------------------- query

    /** Flat rows of the select list (aliases "a.b AS x" / "a.b x"), keyed by alias or path; entry paths give a row per entry row. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = type(entity);
        List<String[]> items = new ArrayList<>();
        DynamicObjectType rt = new DynamicObjectType(entity);
        for (String s : select.split(",")) {
            String[] w = s.trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            String key = w.length == 3 && "as".equalsIgnoreCase(w[1]) ? w[2] : w.length == 2 ? w[1] : w[0];
            if (w.length > 3 || w.length == 3 && !"as".equalsIgnoreCase(w[1])) throw new IllegalArgumentException("bad select item: " + s);
            items.add(new String[]{w[0], key});
            if (rt.findProperty(key) == null) rt.addProperty(new FieldProp(key, "any", null, key, null));
        }
        List<String[]> order = new ArrayList<>();
        if (orderBy != null) for (String s : orderBy.split(",")) {
            String[] w = s.trim().split("\\s+");
            if (!w[0].isEmpty()) order.add(new String[]{w[0], w.length > 1 ? w[1].toLowerCase() : "asc"});
        }
        List<String> paths = fields(filters);
        for (String[] i : items) paths.add(i[0]);
        for (String[] o : order) paths.add(o[0]);
        for (String p : paths) check(t, p);
        List<EntityType> chain = chain(t, paths);
        List<Ctx> rows = new ArrayList<>();
        for (DynamicObject h : heads(t, idHint(filters))) for (Ctx c : expand(h, chain)) if (c.matches(filters)) rows.add(c);
        Comparator<Ctx> cmp = (a, b) -> 0;
        for (String[] o : order) {
            Comparator<Ctx> c = (a, b) -> compare(a.field(o[0]), b.field(o[0]));
            cmp = cmp.thenComparing("desc".equals(o[1]) ? c.reversed() : c);
        }
        rows.sort(cmp);
        DynamicObjectCollection result = new DynamicObjectCollection(rt, null);
        for (Ctx c : rows) {
            if (top > 0 && result.size() >= top) break;
            DynamicObject r = new DynamicObject(rt);
            for (String[] i : items) r.set(i[1], c.field(i[0]));
            result.add(r);
        }
        return result;
    }

    private static boolean has(DynamicObjectType t, String seg) {
        return t.findProperty(seg) != null || t.findIdOwner(seg) != null;
    }

    private static void check(MainEntityType t, String path) {
        if (chainOf(t, path) == null) throw new IllegalArgumentException("no field " + path + " in " + t.getName());
    }

    /** Fails when a name of a select list (aliases allowed) is not a field of the entity. */
    public static MainEntityType checkFields(MainEntityType t, String select) {
        if (select != null) for (String s : select.split(",")) if (!s.isBlank()) check(t, s.trim().split("\\s+")[0]);
        return t;
    }

    /** The entity types a path runs through: header, entry, subentry (null when the first name is unknown). */
    private static List<EntityType> chainOf(MainEntityType t, String path) {
        String[] segs = path.trim().split("\\.");
        List<EntityType> c = new ArrayList<>(List.of(t));
        if (!has(t, segs[0])) {
            for (EntryProp e : entries(t)) {
                EntityType it = e.getDynamicCollectionItemPropertyType();
                if (e instanceof MulBasedataProp) continue;
                if (has(it, segs[0])) return List.of(t, it);
                for (EntryProp s : entries(it)) if (has(s.getDynamicCollectionItemPropertyType(), segs[0])) return List.of(t, it, s.getDynamicCollectionItemPropertyType());
            }
            return null;
        }
        EntityType cur = t;
        for (String seg : segs) {
            IDataEntityProperty p = cur.findProperty(seg);
            if (!(p instanceof EntryProp) || p instanceof MulBasedataProp) break;
            cur = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            c.add(cur);
        }
        return c;
    }

    private static List<EntityType> chain(MainEntityType t, List<String> paths) {
        List<EntityType> best = List.of(t);
        for (String p : paths) {
            List<EntityType> c = chainOf(t, p);
            if (c != null && c.size() > best.size()) best = c;
        }
        return best;
    }

    private static List<Ctx> expand(DynamicObject h, List<EntityType> chain) {
        List<Ctx> l = new ArrayList<>();
        EntityType[] ts = chain.toArray(new EntityType[0]);
        if (ts.length == 1) return List.of(new Ctx(ts, h, null, null));
        DynamicObjectCollection rows = h.getDynamicObjectCollection(ts[1].getName());
        if (rows.isEmpty()) l.add(new Ctx(ts, h, null, null));
        for (DynamicObject r : rows) {
            if (ts.length == 2) l.add(new Ctx(ts, h, r, null));
            else {
                DynamicObjectCollection subs = r.getDynamicObjectCollection(ts[2].getName());
                if (subs.isEmpty()) l.add(new Ctx(ts, h, r, null));
                for (DynamicObject s : subs) l.add(new Ctx(ts, h, r, s));
            }
        }
        return l;
    }

    /** One flat row: a header with one of its entry rows (and subentry row). */
    private static final class Ctx implements QFilter.Resolver {
        final EntityType[] types;
        final DynamicObject[] objs;

        Ctx(EntityType[] types, DynamicObject h, DynamicObject e, DynamicObject s) {
            this.types = types;
            this.objs = new DynamicObject[]{h, e, s};
        }

        boolean matches(QFilter[] filters) {
            if (filters != null) for (QFilter f : filters) if (f != null && !f.test(this)) return false;
            return true;
        }

        public Object field(String path) {
            String[] segs = path.trim().split("\\.");
            int start = -1;
            for (int i = 0; i < types.length && start < 0; i++) if (has(types[i], segs[0])) start = i;
            if (start < 0) throw new IllegalArgumentException("no field " + path + " in " + types[0].getName());
            DynamicObject cur = objs[start];
            for (int i = 0; i < segs.length; i++) {
                if (cur == null) return null;
                String seg = segs[i];
                IDataEntityProperty p = cur.getDataEntityType().findProperty(seg);
                if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                    int j = List.of(types).indexOf(((EntryProp) p).getDynamicCollectionItemPropertyType());
                    cur = j < 0 ? null : objs[j];
                    continue;
                }
                boolean last = i == segs.length - 1;
                if (p instanceof BasedataProp && (last || i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1]))) return cur.get(seg + "_id");
                Object v = cur.get(seg);
                if (last) return v instanceof LocaleString ? v.toString() : v;
                cur = v instanceof DynamicObject ? (DynamicObject) v : null;
            }
            return null;
        }

        public Object column(String column) {
            for (int i = 0; i < types.length; i++)
                for (FieldProp p : columns(types[i]))
                    if (column.equalsIgnoreCase(p.getAlias())) return objs[i] == null ? null : field(p.getName());
            throw new IllegalArgumentException("no column " + column + " in " + types[0].getName());
        }
    }

    // ---------------------------------------------------------------- writing

    /** Inserts new objects (id 0 gets a generated id) and updates stored ones; updateOnly skips objects not stored. */
    public static synchronized List<DynamicObject> save(DynamicObject[] objs, boolean updateOnly) {
        List<DynamicObject> done = new ArrayList<>();
        boolean ok = false;
        begin();
        try {
            for (DynamicObject o : objs) {
                if (o == null) continue;
                MainEntityType t = type(o.getDataEntityType().getName());
                long id = toLong(o.getPkValue());
                boolean exists = id != 0 && stored(t, id);
                if (updateOnly && !exists) continue;
                if (id == 0) o.set("id", genLongId());
                write(t, o, 0L, !exists);
                done.add(o);
            }
            ok = true;
        } finally {
            end(!ok);
        }
        return done;
    }

    private static void write(EntityType t, DynamicObject o, long parentId, boolean insert) {
        long id = toLong(o.getPkValue());
        List<FieldProp> cols = columns(t);
        List<Object> params = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        if (insert) {
            sb.append("INSERT INTO ").append(t.getAlias()).append(" (").append(t.getPkColumn());
            params.add(id);
            if (t.getParentColumn() != null) {
                sb.append(", ").append(t.getParentColumn());
                params.add(parentId);
            }
            for (FieldProp p : cols) {
                sb.append(", ").append(p.getAlias());
                params.add(dbValue(o, p));
            }
            sb.append(") VALUES (").append("?,".repeat(params.size() - 1)).append("?)");
        } else {
            sb.append("UPDATE ").append(t.getAlias()).append(" SET ");
            for (FieldProp p : cols) {
                sb.append(params.isEmpty() ? "" : ", ").append(p.getAlias()).append(" = ?");
                params.add(dbValue(o, p));
            }
            sb.append(" WHERE ").append(t.getPkColumn()).append(" = ?");
            params.add(id);
        }
        if (!insert && cols.isEmpty()) params.clear();
        else update(sb.toString(), params);
        List<FieldProp> langs = langs(t);
        if (!langs.isEmpty()) {
            if (!insert) update("DELETE FROM " + t.getAlias() + "_L WHERE " + t.getPkColumn() + " = ?", List.of(id));
            Set<String> locales = new TreeSet<>();
            for (FieldProp p : langs) locales.addAll(((LocaleString) o.get(p.getName())).keySet());
            for (String locale : locales) {
                StringBuilder ls = new StringBuilder("INSERT INTO " + t.getAlias() + "_L (fpkid, " + t.getPkColumn() + ", flocaleid");
                List<Object> lp = new ArrayList<>(List.of(genLongId(), id, locale));
                for (FieldProp p : langs) {
                    ls.append(", ").append(p.getAlias());
                    String v = ((LocaleString) o.get(p.getName())).get(locale);
                    lp.add(v == null ? "" : v);
                }
                update(ls.append(") VALUES (").append("?,".repeat(lp.size() - 1)).append("?)").toString(), lp);
            }
        }
        for (EntryProp e : entries(t)) {
            EntityType it = e.getDynamicCollectionItemPropertyType();
            if (!insert) deleteChildren(it, List.of(id));
            int seq = 0;
            for (DynamicObject row : o.getDynamicObjectCollection(e.getName())) {
                if (toLong(row.getPkValue()) == 0) row.set("id", genLongId());
                if (it.findProperty("seq") != null) row.set("seq", ++seq);
                write(it, row, id, true);
            }
        }
    }

    private static Object dbValue(DynamicObject o, FieldProp p) {
        switch (p.getType()) {
            case "basedata": return o.get(p.getName() + "_id");
            case "boolean": return toBool(o.get(p.getName())) ? "1" : "0";
            default: return o.get(p.getName());
        }
    }

    private static void deleteChildren(EntityType t, Collection<Long> parentIds) {
        if (t.getAlias() == null || parentIds.isEmpty()) return;
        List<Long> ids = new ArrayList<>();
        for (Object[] r : read(t, t.getParentColumn(), parentIds)) ids.add(toLong(((DynamicObject) r[1]).getPkValue()));
        deleteRows(t, ids);
    }

    private static void deleteRows(EntityType t, List<Long> ids) {
        for (EntryProp e : entries(t)) deleteChildren(e.getDynamicCollectionItemPropertyType(), ids);
        for (List<Long> chunk : chunks(ids)) {
            if (!langs(t).isEmpty()) update("DELETE FROM " + t.getAlias() + "_L" + in(t.getPkColumn(), chunk), new ArrayList<>(chunk));
            update("DELETE FROM " + t.getAlias() + in(t.getPkColumn(), chunk), new ArrayList<>(chunk));
        }
    }

    /** Deletes the objects that the filters select, with their entry rows; returns how many. */
    public static synchronized int delete(MainEntityType t, QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : load(t, filters)) ids.add(toLong(o.getPkValue()));
        boolean ok = false;
        begin();
        try {
            deleteRows(t, ids);
            ok = true;
        } finally {
            end(!ok);
        }
        return ids.size();
    }

    // ---------------------------------------------------------------- value conversions

    public static long toLong(Object v) {
        if (v == null) return 0L;
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return (Boolean) v ? 1L : 0L;
        if (v instanceof DynamicObject) return toLong(((DynamicObject) v).getPkValue());
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof DynamicObject) return BigDecimal.valueOf(toLong(v));
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof String && ((String) v).isBlank()) return null;
        if (v instanceof Date) return v.getClass() == Date.class ? (Date) v : new Date(((Date) v).getTime());
        if (v instanceof Number) return new Date(((Number) v).longValue());
        if (v instanceof LocalDate) return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        if (v instanceof LocalDateTime) return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    private static boolean numeric(Object v) {
        return v instanceof Number || v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?");
    }

    /** Equality as filters compare: numbers by value, booleans against true/"1"/1, objects by id. */
    public static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) a = ((DynamicObject) a).getPkValue();
        if (b instanceof DynamicObject) b = ((DynamicObject) b).getPkValue();
        if (a == null || b == null) return a == b;
        if (a instanceof Boolean || b instanceof Boolean) return toBool(a) == toBool(b);
        if ((a instanceof Number || b instanceof Number) && numeric(a) && numeric(b)) return toDecimal(a).compareTo(toDecimal(b)) == 0;
        if (a instanceof Date && b instanceof Date) return ((Date) a).getTime() == ((Date) b).getTime();
        return a.toString().equals(b.toString());
    }

    /** Ordering for sorts and range filters (nulls first). */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
        if (a instanceof Boolean || b instanceof Boolean) return Boolean.compare(toBool(a), toBool(b));
        if ((a instanceof Number || b instanceof Number) && numeric(a) && numeric(b)) return toDecimal(a).compareTo(toDecimal(b));
        if (a instanceof Date && b instanceof Date) return ((Date) a).compareTo((Date) b);
        if (a instanceof Date || b instanceof Date) return toDate(a).compareTo(toDate(b));
        return a.toString().compareTo(b.toString());
    }
}
