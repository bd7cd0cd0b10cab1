// Stand-in of the host platform API: validator of an operation: checks the records, collects errors.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() { return dataEntities; }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) { this.dataEntities = dataEntities; }

    public List<ValidationErrorInfo> getErrors() { return errors; }

    public void addErrorMessage(ExtendedDataEntity data, String message) { addMessage(data, message); }

    public void addMessage(ExtendedDataEntity data, String message) {
        errors.add(new ValidationErrorInfo("", data.getDataEntity().getPkValue(), data.getDataEntityIndex(), 0, "",
                "", message, ErrorLevel.Error));
    }
}
