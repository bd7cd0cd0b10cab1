// Stand-in of the host platform API: reads the rows of a list: whole records that its filters select, in its order (flat rows per entry row when it shows entry fields).
package kd.bos.mvc.list;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    /** select: the fields of a list showing entry fields (one flat row per entry row), else null. */
    String entityId, orderBy, select;
    QFilter[] filters;

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = select != null ? QueryServiceHelper.query(entityId, select, filters, orderBy)
                : Arrays.asList(BusinessDataServiceHelper.load(entityId, "id", filters, orderBy));
        return new DynamicObjectCollection(null, null, rows.subList(Math.min(start, rows.size()), Math.min(rows.size(), start + limit)));
    }
}
