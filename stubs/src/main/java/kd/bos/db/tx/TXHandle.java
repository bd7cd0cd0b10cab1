// Stand-in of the host platform API: an open transaction; commits on close unless markRollback() was called.
package kd.bos.db.tx;

import kd.bos.stub.Store;

public class TXHandle implements AutoCloseable {
    private boolean rollback;
    private boolean closed;

    TXHandle() {
        Store.begin();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        Store.end(rollback);
    }
}
