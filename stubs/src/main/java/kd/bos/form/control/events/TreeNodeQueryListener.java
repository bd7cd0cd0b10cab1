// Stand-in of the host platform API: listener asked for the children of an expanded tree node.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent e);
}
