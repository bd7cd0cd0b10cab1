// Stand-in of the host platform API: raw SQL on the H2 store, and id generation.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.stub.Store;

public class DB {
    /**
     * The route is ignored in this stub: every query runs on the one H2 store connection, whereas
     * the platform uses the route to pick the database.
     */
    public static <T> T query(DBRoute route, SqlBuilder sb, ResultSetHandler<T> handler) {
        return run(sb.getSQL(), sb.getParams(), handler);
    }

    private static <T> T run(String sql, List<Object> params, ResultSetHandler<T> handler) {
        synchronized (Store.class) {
            try (PreparedStatement ps = Store.conn().prepareStatement(sql)) {
                Store.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage() + " in " + sql, e);
            }
        }
    }

    /** The rows of a query, keyed by column label (case-insensitive). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return run(sql, List.of(), rs -> {
            ResultSetMetaData md = rs.getMetaData();
            DynamicObjectType t = new DynamicObjectType(algoKey);
            for (int i = 1; i <= md.getColumnCount(); i++) t.addProperty(new FieldProp(md.getColumnLabel(i).toLowerCase(), "any", null, null, null));
            List<DynamicObject> rows = new ArrayList<>();
            while (rs.next()) {
                DynamicObject o = new DynamicObject(t);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    o.set(md.getColumnLabel(i), v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v);
                }
                rows.add(o);
            }
            return new DataSet(rows);
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        synchronized (Store.class) {
            try (PreparedStatement ps = Store.conn().prepareStatement(sql)) {
                for (Object[] p : params) {
                    Store.bind(ps, Arrays.asList(p));
                    ps.addBatch();
                }
                return ps.executeBatch();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " in " + sql, e);
            }
        }
    }

    public static long genLongId(String name) {
        return Store.genLongId();
    }

    public static long[] genLongIds(String name, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) ids[i] = Store.genLongId();
        return ids;
    }
}
