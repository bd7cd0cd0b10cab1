// Stand-in of the host platform API: the tree of a tree list: its filter, query parameters and nodes.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class TreeListModel {
    private final List<QFilter> treeFilter = new ArrayList<>();
    private Map<String, Object> queryParas = new HashMap<>();
    DynamicObjectCollection nodes;

    public List<QFilter> getTreeFilter() { return treeFilter; }

    public Map<String, Object> getQueryParas() { return queryParas; }

    public void setQueryParas(Map<String, Object> queryParas) { this.queryParas = queryParas; }

    /** The nodes shown: rows (id, parent, number) of the entity that the tree filter selects (none without a parent field). */
    public DynamicObjectCollection getNodes() { return nodes; }
}
