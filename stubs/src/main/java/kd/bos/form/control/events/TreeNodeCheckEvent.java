// Stand-in of the host platform API: a node of a tree checked or unchecked.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {
    private final boolean checked;

    public TreeNodeCheckEvent(Object source, Object nodeId, boolean checked) {
        super(source, nodeId);
        this.checked = checked;
    }

    public boolean getChecked() { return checked; }
}
