// Stand-in of the host platform API: plug-in of a tree list: its tree model and node refresh.
package kd.bos.list.plugin;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;

public class AbstractTreeListPlugin extends AbstractListPlugin {
    public TreeListModel getTreeModel() { return ((ListView) getView()).getTreeModel(); }

    public void refreshNode(RefreshNodeEvent e) {
    }
}
