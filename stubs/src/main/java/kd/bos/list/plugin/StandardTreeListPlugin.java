// Stand-in of the host platform API: plug-in of a standard tree list.
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
