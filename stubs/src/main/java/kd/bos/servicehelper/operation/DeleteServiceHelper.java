// Stand-in of the host platform API: deletes the records (and their entry rows) that filters select.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(Store.type(entity), filters);
    }
}
