// Stand-in of the host platform API: a filter condition with and/or nests, evaluated in memory by the stand-in ORM.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.stub.Store;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private boolean express;
    private final List<Object[]> nests = new ArrayList<>();

    /** Stand-in: reads the values a filter compares (a field path, or a column of the same row for sqlExpress). */
    public interface Resolver {
        Object field(String path);

        Object column(String column);
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = normalize(value);
    }

    /** Lists for collections and arrays; records as their ids (filters compare them by id), so a filter stays serializable. */
    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) return ((DynamicObject) v).getPkValue();
        if (v instanceof Collection) v = ((Collection<?>) v).toArray();
        if (v != null && v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) l.add(normalize(Array.get(v, i)));
            return l;
        }
        return v;
    }

    /** Compares a field with a column of the same row. */
    public static QFilter sqlExpress(String property, String cp, String column) {
        QFilter f = new QFilter(property, cp, column);
        f.express = true;
        return f;
    }

    public QFilter and(QFilter f) {
        nests.add(new Object[]{"and", f});
        return this;
    }

    public QFilter or(QFilter f) {
        nests.add(new Object[]{"or", f});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        return SerializationUtils.serializeToBase64(this);
    }

    public static QFilter fromSerializedString(String s) {
        return (QFilter) SerializationUtils.deSerializeFromBase64(s);
    }

    /** Parses "a = ? and (b in (?) or c like 'x%')" with ? taking the params in order. */
    public static QFilter of(String expression, Object... params) {
        Parser p = new Parser(expression, params);
        QFilter f = p.or();
        if (p.pos < p.toks.size()) throw new IllegalArgumentException("bad filter: " + expression);
        return f;
    }

    // ---- stand-in evaluation ----

    public boolean test(Resolver r) {
        boolean v = self(r);
        for (Object[] n : nests) v = "and".equals(n[0]) ? v && ((QFilter) n[1]).test(r) : v || ((QFilter) n[1]).test(r);
        return v;
    }

    /** Adds the field paths this filter (and its nests) reads. */
    public void collectFields(Collection<String> out) {
        out.add(property);
        for (Object[] n : nests) ((QFilter) n[1]).collectFields(out);
    }

    /** The ids of an "id = x" / "id in (...)" filter without nests, else null. */
    public List<Object> idValues() {
        if (!nests.isEmpty() || express || !"id".equalsIgnoreCase(property)) return null;
        if ("=".equals(cp) && value != null) return List.of(value);
        return "in".equals(cp) && value instanceof List ? new ArrayList<>((List<?>) value) : null;
    }

    /**
     * The platform turns a QFilter into SQL that the database evaluates, whereas this stub checks
     * each condition in Java against the values the Resolver returns.
     */
    private boolean self(Resolver r) {
        Object left = r.field(property);
        Object right = express ? r.column((String) value) : value;
        switch (cp) {
            case "=": return left != null && Store.same(left, right);
            case "!=": case "<>": return left != null && right != null && !Store.same(left, right);
            case ">": return left != null && right != null && Store.compare(left, right) > 0;
            case ">=": return left != null && right != null && Store.compare(left, right) >= 0;
            case "<": return left != null && right != null && Store.compare(left, right) < 0;
            case "<=": return left != null && right != null && Store.compare(left, right) <= 0;
            case "in": return left != null && in(left, right);
            case "not in": return left != null && !in(left, right);
            case "like": return left != null && like(left, right);
            case "not like": return left != null && !like(left, right);
            case "is null": return left == null;
            case "is not null": return left != null;
            default: throw new IllegalArgumentException("unsupported compare type " + cp);
        }
    }

    private static boolean in(Object left, Object right) {
        if (!(right instanceof List)) return Store.same(left, right);
        for (Object o : (List<?>) right) if (Store.same(left, o)) return true;
        return false;
    }

    private static boolean like(Object left, Object right) {
        StringBuilder re = new StringBuilder();
        for (char c : String.valueOf(right).toCharArray()) re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(left.toString()).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (cp.endsWith("null") ? "" : " " + value));
        for (Object[] n : nests) sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        return sb.toString();
    }

    private static final class Parser {
        final List<String> toks = new ArrayList<>();
        final Object[] params;
        int pos, param;

        Parser(String s, Object[] params) {
            this.params = params == null ? new Object[0] : params;
            java.util.regex.Matcher m = Pattern.compile("\\s*('(?:[^']|'')*'|[A-Za-z_][\\w.]*|-?\\d+(?:\\.\\d+)?|!=|<>|>=|<=|[=<>(),?])").matcher(s);
            int at = 0;
            while (m.region(at, s.length()).lookingAt()) {
                toks.add(m.group(1));
                at = m.end();
            }
            if (!s.substring(at).isBlank()) throw new IllegalArgumentException("bad filter: " + s);
        }

        String peek() {
            return pos < toks.size() ? toks.get(pos) : "";
        }

        boolean eat(String t) {
            if (!peek().equalsIgnoreCase(t)) return false;
            pos++;
            return true;
        }

        QFilter or() {
            QFilter f = and();
            while (eat("or")) f.or(and());
            return f;
        }

        QFilter and() {
            QFilter f = primary();
            while (eat("and")) f.and(primary());
            return f;
        }

        QFilter primary() {
            if (eat("(")) {
                QFilter f = or();
                eat(")");
                return f;
            }
            String field = toks.get(pos++);
            String op;
            if (eat("is")) op = eat("not") ? "is not null" : "is null";
            else if (eat("not")) op = "not " + toks.get(pos++).toLowerCase();
            else op = toks.get(pos++).toLowerCase();
            if (op.endsWith("null")) {
                eat("null");
                return new QFilter(field, op, null);
            }
            if (op.endsWith("in") && eat("(")) {
                List<Object> vals = new ArrayList<>();
                do vals.add(value()); while (eat(","));
                eat(")");
                return new QFilter(field, op, vals.size() == 1 && vals.get(0) instanceof Collection ? vals.get(0) : vals);
            }
            return new QFilter(field, op, value());
        }

        Object value() {
            String t = toks.get(pos++);
            if ("?".equals(t)) return params[param++];
            if (t.startsWith("'")) return t.substring(1, t.length() - 1).replace("''", "'");
            if (t.matches("-?\\d+")) return Long.parseLong(t);
            if (t.matches("-?\\d+\\.\\d+")) return new java.math.BigDecimal(t);
            return t;
        }
    }
}
