// Stand-in of the host platform API: the F7 list parameter and filters handed to a base-data controller.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent extends EventObject {
    private final ListShowParameter listShowParameter;
    private final List<QFilter> qfilters = new ArrayList<>();

    public BaseDataCustomControllerEvent(Object source, ListShowParameter p) {
        super(source);
        this.listShowParameter = p;
    }

    public ListShowParameter getListShowParameter() { return listShowParameter; }

    public List<QFilter> getQfilters() { return qfilters; }
}
