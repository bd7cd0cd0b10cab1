// Stand-in of the host platform API: the records of an operation, at the start of its transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs {
    private final DynamicObject[] dataEntities;

    public BeginOperationTransactionArgs(DynamicObject[] dataEntities) { this.dataEntities = dataEntities; }

    public DynamicObject[] getDataEntities() { return dataEntities; }
}
