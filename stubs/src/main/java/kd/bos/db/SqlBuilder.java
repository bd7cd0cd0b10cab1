// Stand-in of the host platform API: builds SQL text with its ? parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... ps) {
        sql.append(text);
        if (ps != null) params.addAll(Arrays.asList(ps));
        return this;
    }

    /** Appends " col IN (?,?..) " (an empty array gives " col IN (NULL) ", which selects nothing). */
    public SqlBuilder appendIn(String col, Object[] values) {
        sql.append(' ').append(col).append(" IN (");
        if (values == null || values.length == 0) sql.append("NULL");
        else {
            sql.append("?,".repeat(values.length - 1)).append('?');
            params.addAll(Arrays.asList(values));
        }
        sql.append(") ");
        return this;
    }

    public SqlBuilder appendSqlBuilder(SqlBuilder other) {
        sql.append(other.sql);
        params.addAll(other.params);
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return params;
    }
}
