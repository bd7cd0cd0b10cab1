// Stand-in of the host platform API: listener of clicks on list rows.
package kd.bos.form.control.events;

import kd.bos.list.events.ListRowClickEvent;

public interface RowClickEventListener {
    default void listRowClick(ListRowClickEvent e) {
    }

    default void listRowDoubleClick(ListRowClickEvent e) {
    }
}
