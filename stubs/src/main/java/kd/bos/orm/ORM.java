// Stand-in of the host platform API: ORM entry point (new objects, counts).
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.type(entity));
    }

    public int count(String algoKey, String entity, QFilter[] filters) {
        return Store.load(Store.type(entity), filters).size();
    }
}
