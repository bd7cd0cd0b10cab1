// Stand-in of the host platform API: the filters of a list (or of a filter column) being built.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final List<QFilter> qFilters = new ArrayList<>();
    private List<QFilter> customQFilters = new ArrayList<>();

    public SetFilterEvent(Object source) { super(source); }

    public List<QFilter> getQFilters() { return qFilters; }

    public List<QFilter> getCustomQFilters() { return customQFilters; }

    public void setCustomQFilters(List<QFilter> customQFilters) { this.customQFilters = customQFilters; }

    /** The stand-in's lists have no main-org filter; clearing or setting one changes nothing. */
    public void setMainOrgQFilter(QFilter filter) {
    }
}
