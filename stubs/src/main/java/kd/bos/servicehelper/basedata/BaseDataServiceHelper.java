// Stand-in of the host platform API: the control view of a base-data entity, set in Settings.CTRL_VIEWS.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Settings;

public final class BaseDataServiceHelper {

    /** The org view record (bos_org_viewschema) set as the entity's control view; null when none. */
    public static DynamicObject getCtrlview(String entityNum) {
        Long viewId = Settings.CTRL_VIEWS.get(entityNum);
        return viewId == null ? null : BusinessDataServiceHelper.loadSingle("bos_org_viewschema", "id,number",
                new QFilter[] { new QFilter("id", "=", viewId) });
    }
}
