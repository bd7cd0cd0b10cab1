// Stand-in of the host platform API: base of data entities (primary key access).
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
