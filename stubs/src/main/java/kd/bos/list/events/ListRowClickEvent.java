// Stand-in of the host platform API: a click on a list row; may be cancelled.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {
    private boolean cancel;

    public ListRowClickEvent(Object source, int row) {
        super(source);
    }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
