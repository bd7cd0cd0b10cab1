// Stand-in of the host platform API: tree control: nodes, checked and expanded nodes, selected nodes, query and check listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final Set<String> checked = new LinkedHashSet<>(), expanded = new LinkedHashSet<>();
    private final TreeState treeState = new TreeState();

    public static class TreeState {
        private final List<Map<String, Object>> selectedNodes = new ArrayList<>();

        public List<Map<String, Object>> getSelectedNodes() { return selectedNodes; }
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener l) { addListener(l); }

    public void addTreeNodeCheckListener(TreeNodeCheckListener l) { addListener(l); }

    public void addNode(TreeNode node) { nodes.put(node.getId(), node); }

    public void addNodes(List<TreeNode> list) { list.forEach(this::addNode); }

    public void checkNodesWithoutChild(List<TreeNode> list) { list.forEach(n -> checked.add(n.getId())); }

    public void expand(String nodeId) { expanded.add(nodeId); }

    public TreeState getTreeState() { return treeState; }

    public Map<String, TreeNode> getNodes() { return nodes; }

    public Set<String> getCheckedNodeIds() { return checked; }

    /** The user selects these nodes (each must have been added). */
    public void selectNodes(String... ids) {
        treeState.selectedNodes.clear();
        for (String id : ids) {
            TreeNode n = nodes.get(id);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("parentid", n.getParentid() == null ? "" : n.getParentid());
            m.put("text", n.getText());
            m.put("isParent", n.getChildren() != null);
            treeState.selectedNodes.add(m);
        }
    }
}
