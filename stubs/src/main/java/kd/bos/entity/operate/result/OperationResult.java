// Stand-in of the host platform API: result of an operation: success, pk ids done, validation errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }

    public List<Object> getSuccessPkIds() { return successPkIds; }

    public void addErrorInfo(ValidationErrorInfo info) { errors.add(info); }

    public List<ValidationErrorInfo> getAllErrorInfo() { return errors; }
}
