// Stand-in of the host platform API: a list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    void refresh();

    ListSelectedRowCollection getSelectedRows();
}
