// Stand-in of the host platform API: the tree of a tree list is being refreshed; the source is its TreeListModel.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {
    public RefreshNodeEvent(Object source) { super(source); }
}
