// Stand-in of the host platform API: transactions on the single store connection (nested ones use savepoints).
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
