// Stand-in of the host platform API: the records of an operation, at the end of its transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class EndOperationTransactionArgs extends BeginOperationTransactionArgs {
    public EndOperationTransactionArgs(DynamicObject[] dataEntities) { super(dataEntities); }
}
