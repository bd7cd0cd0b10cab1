// Stand-in of the host platform API: an operation of a form: its key and option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
    private String operateKey;
    private final OperateOption option = OperateOption.create();

    public String getOperateKey() { return operateKey; }

    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }

    public OperateOption getOption() { return option; }
}
