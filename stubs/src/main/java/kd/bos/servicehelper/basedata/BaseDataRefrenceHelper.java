// Stand-in of the host platform API: whether any stored record refers to a base-data record.
package kd.bos.servicehelper.basedata;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.stub.Meta;

public final class BaseDataRefrenceHelper {

    /** True when a base-data or multi-base-data field of any entity (or entry) holds this record. */
    public static boolean isRefrenced(String entityNum, Object pk) {
        for (String id : Meta.ids()) {
            JSONObject meta = Meta.get(id);
            String table = meta.getString("table");
            if (table != null && refers(table, meta.getJSONObject("fields"), entityNum, pk)) {
                return true;
            }
        }
        return false;
    }

    private static boolean refers(String table, JSONObject fields, String entityNum, Object pk) {
        if (fields == null) {
            return false;
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            JSONObject field = (JSONObject) e.getValue();
            String type = field.getString("type");
            String sql = null;
            if ("entry".equals(type) || "subentry".equals(type)) {
                if (refers(field.getString("table"), field.getJSONObject("fields"), entityNum, pk)) {
                    return true;
                }
            } else if (entityNum.equals(field.getString("ref"))) {
                String column = field.getString("column");
                sql = "basedata".equals(type)
                        ? "select 1 from " + table + " where " + (column != null ? column : "f" + e.getKey().toLowerCase()) + " = ?"
                        : "select 1 from " + table + "_" + e.getKey() + " where fbasedataid = ?";
            }
            if (sql != null && DB.query(DBRoute.basedata, new SqlBuilder().append(sql, pk), rs -> rs.next())) {
                return true;
            }
        }
        return false;
    }
}
