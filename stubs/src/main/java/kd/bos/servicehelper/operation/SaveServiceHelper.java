// Stand-in of the host platform API: saves objects (insert or update by id) straight to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {
    /** Inserts or updates each object; returns the saved objects. */
    public static Object[] save(DynamicObject[] objs) {
        return Store.save(objs, false).toArray();
    }

    /** Updates the objects that are already stored; others are left out. */
    public static void update(DynamicObject[] objs) {
        Store.save(objs, true);
    }
}
