// Stand-in of the host platform API: filter columns of an entity (fieldName / fieldCaption maps).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {
    /** One column per header field; a base-data field gives X.number and X.name (and X.id when asked for). */
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter param) {
        List<Map<String, Object>> cols = new ArrayList<>();
        for (IDataEntityProperty p : param.getEntityType().getProperties()) {
            String caption = p.getDisplayName().getLocaleValue();
            if (p instanceof EntryProp || "id".equals(p.getName())) continue;
            if (p instanceof BasedataProp) {
                cols.add(column(p.getName() + ".number", caption));
                cols.add(column(p.getName() + ".name", caption));
                if (param.isNeedBasedataIdField()) cols.add(column(p.getName() + ".id", caption));
            } else cols.add(column(p.getName(), caption));
        }
        return cols;
    }

    private static Map<String, Object> column(String name, String caption) {
        Map<String, Object> m = new HashMap<>();
        m.put("fieldName", name);
        m.put("fieldCaption", caption);
        return m;
    }
}
