// Stand-in of the host platform API: the field and the list parameter of an F7 about to open.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter p) {
        super(source);
        this.property = property;
        this.formShowParameter = p;
    }

    public IDataEntityProperty getProperty() { return property; }

    public FormShowParameter getFormShowParameter() { return formShowParameter; }

    public boolean isCancel() { return false; }
}
