// Stand-in of the host platform API: the list control of a list view: order, filter, selected and current rows, column listeners.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private String orderBy;
    private QFilter filter;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;

    public void addCreateListColumnsListener(CreateListColumnsListener l) { addListener(l); }

    public String getOrderBy() { return orderBy; }

    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }

    public QFilter getFilter() { return filter; }

    public void setFilter(QFilter filter) { this.filter = filter; }

    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }

    public void setSelectedRows(ListSelectedRowCollection rows) {
        selectedRows = rows;
        currentRow = rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() { return currentRow; }

    public void refresh() { ((IListView) view).refresh(); }
}
