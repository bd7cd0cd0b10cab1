/*
 * Lets a user relate departments (organizations) to a set of expense items and saves those
 * relations to t_bd_expitemreldept. When the form opens, it reads the expense items, the entry org
 * and the reldeptnew flag from the show parameters. It then builds the org tree one level at a
 * time, ticks nodes already related, and fills the "orgrelate" entry. The page cache holds the
 * expense items, the root and subordinate org lists, and the set of related orgs not yet shown in
 * the tree; tree expansion and unchecking keep that last set current. Saving compares the entry
 * with the stored rows for every item and its descendants, then deletes and inserts rows in one
 * new transaction.
 */
package kd.bd.assistant.plugin.er.web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.LogUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.lang.StringUtils;

/**
 * 费用项目关联部门编辑页面插件
 */
public class ExpitemRelDeptEdit extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeCheckListener {

    private static final Log log = LogFactory.getLog(ExpitemRelDeptEdit.class);
    // 数据集查询的算法标识
    private static final String ALGO = ExpitemRelDeptEdit.class.getName();
    // 线程池 配置
    private static final ThreadPool THREAD_POOL  = ThreadPools.newFixedThreadPool(ExpitemRelDeptEdit.class.getName(), 5);


    /**
     * Registers this plugin as the tree's node-query listener (lazy child loading) and check
     * listener, alongside toolbar and button clicks.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        addItemClickListeners("toolbar");
        addClickListeners("btn_add", "btn_del", "btn_delall");

        TreeView orgTree = this.getControl("tree_allorg");
        orgTree.addTreeNodeQueryListener(this);
        orgTree.addTreeNodeCheckListener(this);
    }

    /**
     * Order matters here: initAllDeptData stores "rootOrgs" and "orgs" in the page cache, and
     * appendSubOrgs reads them through getOrgStructCommonFilter, so the tree roots must be built
     * first.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);

        // Each stage's elapsed milliseconds are appended to sb and written to the log once at the
        // end.
        StringBuilder sb = new StringBuilder();
        long time1 = System.currentTimeMillis();

        // 获取费用项目
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // If the caller passes no "expitems", an empty list is used, so later steps see no items
        // instead of null.
        List<Long> expItems = (List) showParameter.getCustomParam("expitems");
        if (expItems == null)
            expItems = new ArrayList<>();

        // Cached as Base64 because saveExpItemRelDept reads the item list back from the page
        // cache, not from the model.
        getPageCache().put("expitems", SerializationUtils.serializeToBase64(expItems));
        this.getModel().setValue("expitems", expItems.toArray());

        // 获取树的入口组织
        String org = (String) showParameter.getCustomParam("org");
        // Without an "org" parameter, the current request's org id becomes the tree's entry org;
        // it must be a numeric string, because initAllDeptData parses it with Long.parseLong.
        if (org == null) {
            long orgId = RequestContext.get().getOrgId();
            org = orgId + "";
        }

        long time2 = System.currentTimeMillis();
        sb.append("afterCreateNewData - 1: ").append(time2 - time1).append("\n");
        time1 = time2;


        //treeview初始化树数据
        initAllDeptData(org);

        time2 = System.currentTimeMillis();
        sb.append("afterCreateNewData - 2: ").append(time2 - time1).append("\n");
        time1 = time2;


        // 加载入口组织的下一级子组织
        Set<Long> subOrgIdAppended = appendSubOrgs(org);


        time2 = System.currentTimeMillis();
        sb.append("afterCreateNewData - 3: ").append(time2 - time1).append("\n");
        time1 = time2;


        //根据费用项目查询已关联部门id
        Set<Long> relDeptIds = new HashSet<>(20000);
        // Reads the current relations only for the passed items themselves, not their descendants;
        // the save step expands to descendants separately.
        SqlBuilder sqlb = new SqlBuilder();
        sqlb.append("select frelorgid from t_bd_expitemreldept where ")
                .appendIn("fexpitemid", expItems.toArray());
        DB.query(DBRoute.basedata, sqlb, rh -> {
            while (rh.next()) {
                Long orgId = rh.getLong("frelorgid");
                relDeptIds.add(orgId);
            }
            return null;
        });


        time2 = System.currentTimeMillis();
        sb.append("afterCreateNewData - 4: ").append(time2 - time1).append("\n");
        time1 = time2;


        // Intersects the nodes just added with the related orgs, e.g. loaded {11,12,13} and
        // related {12,40} gives {12} to tick, while 40 waits until its node is loaded.
        HashSet<Long> resSet = new HashSet<>();
        resSet.addAll(subOrgIdAppended);
        resSet.retainAll(relDeptIds);

        //对符合条件的节点进行选中
        List<TreeNode> checkNodes = new ArrayList<>(resSet.size());
        for (Long relorgId : resSet) {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(relorgId + "");
            checkNodes.add(treeNode);
        }



        time2 = System.currentTimeMillis();
        sb.append("afterCreateNewData - 5: ").append(time2 - time1).append("\n");
        time1 = time2;


        TreeView orgTree = this.getControl("tree_allorg");

        // The value "true" switches on add-only mode: nothing is pre-ticked, the entry starts
        // empty and no relations are deleted on save.
        String reldeptnew = (String) showParameter.getCustomParam("reldeptnew");

        if(!"true".equals(reldeptnew)){
            // Ticks only the given nodes and not their descendants, because each related org is
            // ticked on its own as its level loads.
            orgTree.checkNodesWithoutChild(checkNodes);
        }

        time2 = System.currentTimeMillis();
        sb.append("afterCreateNewData - 6: ").append(time2 - time1).append("\n");
        time1 = time2;


        orgTree.expand(org);

        time2 = System.currentTimeMillis();
        sb.append("afterCreateNewData - 7: ").append(time2 - time1).append("\n");
        time1 = time2;


        time2 = System.currentTimeMillis();
        sb.append("afterCreateNewData - 8: ").append(time2 - time1).append("\n");
        time1 = time2;


        // In overwrite mode, the entry shows every related org, including ones whose tree nodes
        // are not loaded yet, so the grid always lists the full current relation set.
        if(!"true".equals(reldeptnew)) {
            List<Object[]> orgInfoLst = queryOrgInfo(relDeptIds);

            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Rows are created in one batch between beginInit and endInit, and the grid is then
            // refreshed with updateView.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();

            int rowIndex = 0;
            for (Object[] orgObj : orgInfoLst) {
                vs.set("orgid", orgObj[0], rowIndex);
                vs.set("orgnumber", orgObj[1], rowIndex);
                vs.set("orgname", orgObj[2], rowIndex);
                rowIndex++;
            }
            model.batchCreateNewEntryRow("orgrelate", vs);
            model.endInit();
            this.getView().updateView("orgrelate");
        }


        time2 = System.currentTimeMillis();
        sb.append("afterCreateNewData - 9: ").append(time2 - time1).append("\n");
        time1 = time2;


        // 存一个缓存,记录已关联但尚未加载到树上的组织ID
        // Add-only mode caches none, so expanding a node checks nothing.
        relDeptIds.removeAll(resSet);
        if("true".equals(reldeptnew)){
            relDeptIds.clear();
        }
        // Continuing the example, {40} is cached; queryTreeNodeChildren ticks 40 once its parent
        // is expanded, and treeNodeCheck removes it if an ancestor is unchecked.
        getPageCache().put("orgIdSelectedButNotAppendToTree", SerializationUtils.serializeToBase64(relDeptIds));

        time2 = System.currentTimeMillis();
        sb.append("afterCreateNewData - 10: ").append(time2 - time1).append("\n");
        time1 = time2;

        log.info( sb.toString());
    }


    /**
     * Returns [id, number, name] for each given org in the current request language, using an
     * inner join with the localized table; an empty set returns an empty list without querying.
     */
    private List<Object[]> queryOrgInfo(Set<Long> relDeptIds) {
        List<Object[]> orgInfoLst = new ArrayList<>(20000);
        if (!relDeptIds.isEmpty()) {
            SqlBuilder sqlb = new SqlBuilder();
            sqlb.append("select t1.fid fid,fnumber,t2.fname fname from t_org_org t1 inner join t_org_org_L t2 on t1.fid=t2.fid where ");

            // The locale condition comes first so the following appendIn can start with "and".
            sqlb.append("t2.flocaleid = ?", RequestContext.get().getLang());
            sqlb.appendIn("and t1.fid", relDeptIds.toArray());
            DB.query(DBRoute.basedata, sqlb, rh -> {
                while (rh.next()) {
                    orgInfoLst.add(new Object[]{rh.getObject(1), rh.getObject(2), rh.getObject(3)});
                }
                return null;
            });
        }
        return orgInfoLst;
    }


    /**
     * Routes the three entry buttons: add ticked tree orgs, delete selected entry rows, or clear
     * the entry.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();

        switch (key) {
            case "btn_add":
                this.addToRel();
                break;
            case "btn_del":
                this.deleteFromRel();
                break;
            case "btn_delall":
                this.deleteAllFromRel();
                break;
            default:
                break;
        }
    }


    /**
     * Save writes the relations, cancel closes the form, and refresh redraws the whole view.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_save":
                this.saveExpItemRelDept();
                break;
            case "bar_cancel":
                this.getView().close();
                break;
            case "bar_refresh":
                this.getView().updateView();
                break;
            default:
                break;
        }
    }


    /**
     * 构建组织树根节点，并缓存根组织及其下级组织
     */
    private List<Long> initAllDeptData(String orgid) {
        TreeView orgTree = this.getControl("tree_allorg");

        List<Long> orgList = new ArrayList<>();
        orgList.add(Long.parseLong(orgid));
        List<Long> rootOrgs = OrgUnitServiceHelper.getAdminOrgRelation(orgList, true);
        rootOrgs.add(Long.parseLong(orgid));
        // Names come from the cached "bos_org" records, using the locale value of the "name"
        // field.
        Map<Object, DynamicObject> rootOrgDyms = BusinessDataServiceHelper.loadFromCache(rootOrgs.toArray(),
                "bos_org");
        rootOrgDyms.forEach((id, rootOrgDym) -> {
            TreeNode node = new TreeNode();
            node.setId(id.toString());
            node.setText(rootOrgDym.getLocaleString("name").getLocaleValue());
            orgTree.addNode(node);
        });
        // The subordinate list cached as "orgs" bounds every later child query, so orgs outside
        // these roots never appear in the tree or in addToRel results.
        List<Long> orgs = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, rootOrgs, true);
        getPageCache().put("orgs", SerializationUtils.serializeToBase64(orgs));
        getPageCache().put("rootOrgs", SerializationUtils.serializeToBase64(rootOrgs));


        return orgs;

    }

    /**
     * 获取指定组织下一级子组织
     */
    private Set<Long> appendSubOrgs(Object parentOrgId) {
        String orgid_string = parentOrgId.toString();
        long orgid_long = Long.parseLong(orgid_string);
        long queryStart = System.currentTimeMillis();

        String selectFields = "org,org.name name,parent,longnumber,isleaf,isctrlunit,view.treetype treetype";
        QFilter parentFilter = new QFilter("parent", "=", orgid_long);
        QFilter orgStructCommonFilter = getOrgStructCommonFilter();
        QFilter viewFilter = new QFilter("view", "=", 1L);
        String sortFields = OrgUnitServiceHelper.getOrgStructureSortFields();
        DynamicObjectCollection orgDyms = QueryServiceHelper.query("bos_org_structure", selectFields,
                new QFilter[]{viewFilter, orgStructCommonFilter, parentFilter}, sortFields);

        // A second query keeps only non-leaf children that really have a qualifying child under
        // them, because the common filter may hide every child of a non-leaf org.
        Set<Long> parentOrgIds = orgDyms.stream().filter(v -> !v.getBoolean("isLeaf")).map(v -> v.getLong("org")).collect(Collectors.toSet());
        parentFilter = new QFilter("parent", "in", parentOrgIds);
        DynamicObjectCollection parentOrgDyms = QueryServiceHelper.query("bos_org_structure", "parent",
                new QFilter[]{viewFilter, orgStructCommonFilter, parentFilter});
        parentOrgIds = parentOrgDyms.stream().map(v -> v.getLong("parent")).collect(Collectors.toSet());


        long buildStart = System.currentTimeMillis();
        log.info("ExpitemRelDeptEdit >>> 查询用时" + (buildStart - queryStart));


        List<TreeNode> nodes = new ArrayList<>();
        Set<Long> orgIds = new HashSet<>();

        for (DynamicObject orgDym : orgDyms) {
            long id = orgDym.getLong("org");
            String idString = id + "";
            String orgName = orgDym.getString("name");
            String parentId = orgDym.getString("parent");
            TreeNode node = new TreeNode(parentId, idString, orgName);
            // Only orgs confirmed by the second query get an empty child list, which marks them as
            // expandable so that expanding them calls queryTreeNodeChildren.
            if (parentOrgIds.contains(id)) {
                node.setChildren(Collections.emptyList());
            }
            nodes.add(node);
            orgIds.add(id);

        }

        TreeView orgTree = this.getControl("tree_allorg");
        orgTree.addNodes(nodes);

        long buildEnd = System.currentTimeMillis();
        log.info("构造树所用时间  >>> " + (buildEnd - buildStart));

        return orgIds;
    }


    /**
     * Builds the child filter: org enabled, structure not frozen, inside the cached subordinate
     * list and not one of the roots. Roots are excluded because initAllDeptData already added them
     * as top-level nodes. The page cache must hold "rootOrgs" and "orgs" before this runs.
     */
    private QFilter getOrgStructCommonFilter() {
        String rootOrgsString = getPageCache().get("rootOrgs");
        List<Long> rootOrgs = (List<Long>) SerializationUtils.deSerializeFromBase64(rootOrgsString);
        String orgString = getPageCache().get("orgs");
        List<Long> orgs = (List<Long>) SerializationUtils.deSerializeFromBase64(orgString);


        log.info("ExpitemRelDeptEdit>>>" + orgs);

        QFilter orgFilter = new QFilter("org", "in", orgs);
        orgFilter.and(new QFilter("org", "not in", rootOrgs));
        QFilter orgEnableFilter = new QFilter("org.enable", "=", "1");
        QFilter freezeFilter = new QFilter("isfreeze", "=", "0");

        return orgEnableFilter.and(freezeFilter).and(orgFilter);
    }



    /**
     * SQL version of the common filter for addToRel; every fragment starts with "and" so it can
     * follow the like clauses there.
     */
    private SqlBuilder getOrgStructCommonSqlBuilder(Set<Long> orgSelected) {
        String rootOrgsString = getPageCache().get("rootOrgs");
        List<Long> rootOrgs = (List<Long>) SerializationUtils.deSerializeFromBase64(rootOrgsString);
        String orgString = getPageCache().get("orgs");
        List<Long> orgs = (List<Long>) SerializationUtils.deSerializeFromBase64(orgString);

        SqlBuilder sqlb = new SqlBuilder();
        // These removals change only the deserialized lists, so the cached strings stay intact. If
        // nothing is left, no org-list condition is added, and only the enable and freeze checks
        // apply.
        orgs.removeAll(rootOrgs);
        orgs.removeAll(orgSelected);
        if (!orgs.isEmpty()) {
            sqlb.appendIn("and t1.forgid", orgs.toArray());
        }

        //fenable 组织启用状态
        //fisfreeze 组织结构是否冻结
        sqlb.append(" and t2.fenable = '1'");
        sqlb.append(" and t1.fisfreeze = '0'");

        return sqlb;
    }

    /**
     * On expanding a node, loads its children and ticks those still waiting in the pending set. It
     * then removes them from the set, so a later reload does not tick them again.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent event) {
        Control source = (Control) event.getSource();

        if (StringUtils.equals(source.getKey(), "tree_allorg")) {

            String nodeId = (String) event.getNodeId();
            Set<Long> subOrgIdAppended = appendSubOrgs(nodeId);

            Set<Long> orgIdSelectedButNotAppendToTree = (Set<Long>) SerializationUtils.deSerializeFromBase64
                    (getPageCache().get("orgIdSelectedButNotAppendToTree"));

            HashSet<Long> resSet = new HashSet<>();
            resSet.addAll(subOrgIdAppended);
            // In add-only mode the pending set is empty, so expanding a node never ticks anything.
            resSet.retainAll(orgIdSelectedButNotAppendToTree);

            //对符合条件的节点进行选中
            List<TreeNode> checkNodes = new ArrayList<>(resSet.size());
            for (Long relorgId : resSet) {
                TreeNode treeNode = new TreeNode();
                treeNode.setId(relorgId + "");
                checkNodes.add(treeNode);
            }

            TreeView orgTree = this.getControl("tree_allorg");
            orgTree.checkNodesWithoutChild(checkNodes);

            orgIdSelectedButNotAppendToTree.removeAll(resSet);

            getPageCache().put("orgIdSelectedButNotAppendToTree",
                    SerializationUtils.serializeToBase64(orgIdSelectedButNotAppendToTree));
        }
    }

    /**
     * When a non-leaf node is unchecked, drops all its descendants from the pending set, so
     * expanding that branch later does not tick them again. Ticking a node changes nothing here.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        Control source = (Control) event.getSource();

        if (StringUtils.equals(source.getKey(), "tree_allorg")) {
            if (event.getChecked()) {
                return;
            }

            String nodeId = (String) event.getNodeId();
            QFilter viewFilter = new QFilter("view", "=", 1L);
            Map<Object, DynamicObject> structMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", new QFilter[]{viewFilter, new QFilter("org", "=", Long.parseLong(nodeId))});

            // Expects at least one structure-view-1 row for the node's org; the first row found
            // supplies isleaf and longnumber.
            DynamicObject orgStruct = structMap.values().iterator().next();
            if (orgStruct.getBoolean("isleaf")) {
                return;
            }
            String longNumber = orgStruct.getString("longnumber");
            // Matches descendants at any depth by long number prefix, e.g. "001" matches "001!002"
            // and "001!002!003" but not "0011".
            structMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", new QFilter[]{viewFilter, new QFilter("longnumber", "like", longNumber + "!%")});
            Set<Long> subOrgIds = structMap.values().stream().map(v -> v.getLong("org_id")).collect(Collectors.toSet());
            Set<Long> orgIdSelectedButNotAppendToTree = (Set<Long>) SerializationUtils.deSerializeFromBase64
                    (getPageCache().get("orgIdSelectedButNotAppendToTree"));

            orgIdSelectedButNotAppendToTree.removeAll(subOrgIds);

            getPageCache().put("orgIdSelectedButNotAppendToTree",
                    SerializationUtils.serializeToBase64(orgIdSelectedButNotAppendToTree));
        }
    }


    /**
     * Collects the ticked tree nodes plus every qualifying descendant of ticked parent nodes,
     * including descendants not loaded yet. Orgs already in the entry are dropped, and the rest
     * are appended as new rows.
     */
    private void addToRel() {
        TreeView allorg = this.getControl("tree_allorg");
        List<Map<String, Object>> selectedNodes = allorg.getTreeState().getSelectedNodes();
        Set<Long> orgids = new HashSet<>();
        selectedNodes.forEach(node -> orgids.add(Long.parseLong(node.get("id").toString())));

        long time1 = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();

        Set<Long> orgIds_hasChildren = new HashSet<>();
        Set<String> orgIds_parentToExclude = new HashSet<>();
        // Skips a parent whose own parent was already seen, e.g. A then its child B gives {A},
        // since A's subtree covers B. This depends on list order; duplicates from other orders are
        // harmless because results go into a Set.
        for (Map<String, Object> node : selectedNodes) {
            if ((boolean) node.get("isParent")) {
                String id_string = node.get("id").toString();
                if (!orgIds_parentToExclude.contains(node.get("parentid").toString())) {
                    orgIds_hasChildren.add(Long.parseLong(id_string));
                }
                orgIds_parentToExclude.add(id_string);
            }
        }
        long time2 = System.currentTimeMillis();
        sb.append("addToRel-1: ").append(time2 - time1).append("\n");
        time1 = time2;

        QFilter viewFilter = new QFilter("view", "=", 1L);
        // Loads the structure rows of the chosen parents to get their long numbers for the subtree
        // query.
        Map<Object, DynamicObject> structMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", new QFilter[]{viewFilter, new QFilter("org", "in", orgIds_hasChildren)});

        time2 = System.currentTimeMillis();
        sb.append("addToRel-2: ").append(time2 - time1).append("\n");
        time1 = time2;


        SqlBuilder sqlb = new SqlBuilder();
        sqlb.append("select t1.forgid forgid from t_org_structure t1 inner join t_org_org t2 on t1.forgid=t2.fid where ");
        sqlb.append(" FViewID = ? ", 1L);


        // Builds "(flongnumber like ? or ...)" with one prefix pattern per parent; the clause is
        // only complete when structMap has entries, which is the only case in which the query
        // runs.
        sqlb.append(" and (");
        boolean notFirst = false;
        for (DynamicObject struct : structMap.values()){
            if (!notFirst) {
                sqlb.append(" flongnumber like ? ", struct.getString("longnumber") + "!%");
                notFirst = true;
                continue;
            }
            sqlb.append(" or flongnumber like ? ", struct.getString("longnumber") + "!%");
        }
        sqlb.append(")");


        if (!structMap.isEmpty()) {
            DynamicObjectCollection authedOrgs = this.getModel().getEntryEntity("orgrelate");
            // Orgs already in the entry are excluded in SQL, and again at the end for directly
            // ticked nodes.
            Set<Long> orgSelected = authedOrgs.stream().map(v -> v.getLong("orgid")).collect(Collectors.toSet());

            sqlb.appendSqlBuilder(getOrgStructCommonSqlBuilder(orgSelected));

            DB.query(DBRoute.basedata, sqlb, rh -> {
                while (rh.next()) {
                    orgids.add(rh.getLong(1));
                }
                return null;
            });
        }


        time2 = System.currentTimeMillis();
        sb.append("addToRel-4: ").append(time2 - time1).append("\n");
        time1 = time2;


        time2 = System.currentTimeMillis();
        sb.append("addToRel-5: ").append(time2 - time1).append("\n");
        time1 = time2;



        // Ensures each org appears at most once in the entry, whether it came from a direct tick
        // or a subtree query.
        DynamicObjectCollection authedOrgs = this.getModel().getEntryEntity("orgrelate");
        authedOrgs.forEach(authedOrg -> orgids.remove(authedOrg.getLong("orgid")));
        fillAuthOrgEntry(orgids);


        time2 = System.currentTimeMillis();
        sb.append("addToRel-7: ").append(time2 - time1).append("\n");
        time1 = time2;

        log.info(sb.toString());
    }

    /**
     * Removes the selected grid rows and clears the grid's selection state; tree checks are left
     * as they are.
     */
    private void deleteFromRel() {
        IDataModel model = this.getModel();
        EntryGrid grid = this.getControl("orgrelate");
        model.deleteEntryRows("orgrelate", grid.getSelectRows());
        grid.clearEntryState();
    }

    /**
     * Empties the entry; saving an empty entry in overwrite mode removes every existing relation
     * for the items.
     */
    private void deleteAllFromRel() {
        IDataModel model = this.getModel();

        model.deleteEntryData("orgrelate");
    }


    /**
     * Saves the entry as the relation set for every passed item and all its descendant items.
     * Removed orgs are deleted (overwrite mode only) and missing pairs are inserted inside one new
     * transaction. The haverelorg flag is then updated, and an operation log is written whatever
     * the outcome.
     */
    private void saveExpItemRelDept() {
        StringBuilder sb = new StringBuilder();

        String expItemString = getPageCache().get("expitems");
        List<Long> expItems = (List<Long>) SerializationUtils.deSerializeFromBase64(expItemString);

        Set<Long> relExpItems = new HashSet<>();
        relExpItems.addAll(expItems);


        long time1 = System.currentTimeMillis();

        //逐级查询下级费用项目
        Set<Long> levelExpItems = new HashSet<>();
        levelExpItems.addAll(relExpItems);
        // Breadth-first walk over the parent field, e.g. {1} → children {5,6} → children {9} →
        // none, giving {1,5,6,9}.
        while (!levelExpItems.isEmpty()) {
            QFilter[] filters = new QFilter("parent", "in", levelExpItems).toArray();
            try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "er_expenseitemedit",
                    "id", filters, null)) {
                // Clearing is done after the filter for this level is built, so the loop then
                // refills the set with the next level.
                levelExpItems.clear();
                for (Row row : ds) {
                    levelExpItems.add(row.getLong("id"));
                }
                relExpItems.addAll(levelExpItems);
            }
        }


        long time2 = System.currentTimeMillis();
        sb.append(String.format("saveExpItemRelDept-1: %sms\n", (time2 - time1)));
        time1 = time2;


        //查询已有的关联部门
        Map<Long, Set<Long>> oldDataMap = new HashMap<>();
        Set<Long> orgIds_old = new HashSet<>();
        SqlBuilder sqlb = new SqlBuilder();
        sqlb.append("select fexpitemid,frelorgid from t_bd_expitemreldept where ").appendIn
                ("fexpitemid", relExpItems.toArray()).append("order by fexpitemid asc");


        // Groups rows by item, relying on the order by clause; a new set starts whenever the item
        // id changes. E.g. rows (7,100),(7,101),(8,100) give {7:{100,101}, 8:{100}} and orgIds_old
        // {100,101}.
        DB.query(DBRoute.basedata, sqlb, rh -> {
            Long _expId = 0L;
            Set<Long> _orgIds = null;

            while (rh.next()) {
                Long expId = rh.getLong(1);
                Long orgId = rh.getLong(2);
                // Subtraction unboxes both Longs, so ids are compared by value rather than by
                // object reference.
                if (_expId - expId != 0) {
                    _orgIds = new HashSet<>();
                    oldDataMap.put(expId, _orgIds);
                    _expId = expId;
                }
                _orgIds.add(orgId);

                orgIds_old.add(orgId);
            }
            return null;
        });

        time2 = System.currentTimeMillis();
        sb.append(String.format("saveExpItemRelDept-2: %sms\n", (time2 - time1)));
        time1 = time2;


        //本次页面结果
        IDataModel model = this.getModel();
        // The entry's org ids are the desired final relation set for every item.
        Set<Long> orgIds = model.getEntryEntity("orgrelate")
                .stream().map(v -> v.getLong("orgid")).collect(Collectors.toSet());


        // What is left are orgs related to at least one item before but no longer in the entry;
        // these are deleted for all items.
        orgIds_old.removeAll(orgIds);


        time2 = System.currentTimeMillis();
        sb.append(String.format("saveExpItemRelDept-3: %sms\n", (time2 - time1)));
        time1 = time2;



        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String reldeptnew = (String) showParameter.getCustomParam("reldeptnew");
        // The deletes, inserts and flag updates share a new transaction. Both catches mark it for
        // rollback.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                //先删掉被取消的部门
                boolean isDelete = false;
                if(!"true".equals(reldeptnew)){
                    sb.append("orgToDelete count = ").append(orgIds_old.size()).append("\n");
                    if (!orgIds_old.isEmpty()) {
                        // Deletes rows whose item is any of the expanded items and whose org is
                        // any removed org, using the bd_expitemreldept entity.
                        QFilter qFilter = new QFilter("expenseitem", "in", relExpItems);
                        qFilter.and("relorg", "in", orgIds_old);

                        DeleteServiceHelper.delete("bd_expitemreldept", new QFilter[]{qFilter});
                        isDelete = true;
                    }
                }

                time2 = System.currentTimeMillis();
                sb.append(String.format("saveExpItemRelDept-4: %sms\n", (time2 - time1)));
                time1 = time2;


                // 再插入新增的部门
                int totalSize = 0;
                Map<Long, Set<Long>> newDataMap = new HashMap<>(relExpItems.size());
                // Per item, inserts only the entry orgs it lacks, e.g. entry {100,102}: item 7
                // with {100,101} gets {102}, and an item with no rows gets {100,102}.
                for (Object expItemId : relExpItems) {
                    if (expItemId == null || StringUtils.isEmpty(expItemId.toString())) {
                        continue;
                    }

                    long newExpItemId = Long.parseLong(expItemId.toString());
                    Set<Long> newOrgIds = new HashSet<>(orgIds);
                    Set<Long> _orgIds = oldDataMap.get(newExpItemId);
                    if (_orgIds != null) {
                        newOrgIds.removeAll(_orgIds);
                    }
                    newDataMap.put(newExpItemId, newOrgIds);
                    totalSize += newOrgIds.size();

                    // The limit is checked before any insert; the exception is caught below, so
                    // the deletes above are rolled back with the transaction.
                    if (totalSize > 1000000) {
                        throw new KDBizException(ResManager.loadKDString("当前保存操作会生成超过100万条关联部门数据，请减少部门数据量再试。",
                                "EM-E-772423", "bd-assistant-formplugin"));
                    }
                }
                sb.append("totalSize = ").append(totalSize).append("\n");


                if (totalSize > 0) {
                    RequestContext requestContext = RequestContext.get();
                    long currUserId = requestContext.getCurrUserId();
                    Date now = new Date();
                    // Exactly totalSize ids are generated, and the loop below uses every one of
                    // them, in order.
                    long[] idArr = DB.genLongIds("t_bd_expitemreldept", totalSize);
                    int idArrIndex = 0;
                    List<Object[]> params = new ArrayList<>(totalSize);
                    // Row template in INSERT column order: id, item, org, creator, create time.
                    // The item is set per map entry, and id and org per row.
                    Object[] paramArray = new Object[]{null, null, null, currUserId, now};

                    for (Map.Entry<Long, Set<Long>> mapEntry : newDataMap.entrySet()) {
                        Set<Long> newOrgIds = mapEntry.getValue();
                        paramArray[1] = mapEntry.getKey();

                        for (Long orgId : newOrgIds) {
                            paramArray[0] = idArr[idArrIndex++];
                            paramArray[2] = orgId;

                            // Cloned because the template is reused; without the clone every row
                            // would point to the same array, holding the last values.
                            params.add(paramArray.clone());
                        }
                    }

                    // 数据量超过阈值时分批插入
                    int threshold = 5000;
                    // E.g. 12,000 rows run as batches [0,5000), [5000,10000) and [10000,12000).
                    if (totalSize <= threshold) {
                        new SaveTask(params).exec();
                    } else {
                        List<Future<int[]>> futureLst = new ArrayList<>(8);
                        for (int begin = 0, end; begin < totalSize; begin = end) {
                            end = begin + threshold;
                            if (end > totalSize) {
                                end = totalSize;
                            }
                            // Each batch runs on this thread, inside the transaction above, so a
                            // rollback also undoes the batches already inserted.
                            FutureTask<int[]> task = new FutureTask<>(new SaveTask(params.subList(begin, end)));
                            // FutureTask.run stores any exception instead of throwing it, so later
                            // batches still run and failures surface only through get below.
                            task.run();
                            futureLst.add(task);
                        }

                        try {
                            for (Future<int[]> future : futureLst) {
                                future.get();
                            }
                        } catch (Exception futureEx) {
                            // A failed batch's ExecutionException becomes a KDException, which the
                            // general catch turns into a rollback and an error notice.
                            throw new KDException(futureEx.getMessage());
                        }
                    }

                    time2 = System.currentTimeMillis();
                    sb.append(String.format("saveExpItemRelDept-5: %sms\n", (time2 - time1)));
                    time1 = time2;


                    //更新ER_EXPENSEITEMEDIT的是否有部门关系标志
                    DynamicObject[] items = BusinessDataServiceHelper.load("er_expenseitemedit", "haverelorg,modifier,modifytime", new QFilter[]{new QFilter("id", "in", relExpItems.toArray())});
                    for (DynamicObject item : items) {
                        item.set("modifier", RequestContext.get().getCurrUserId());
                        item.set("modifytime", new Date());
                        item.set("haverelorg", true);
                    }
                    SaveServiceHelper.save(items);

                } else if (isDelete && orgIds.isEmpty()) {
                    DynamicObject[] items = BusinessDataServiceHelper.load("er_expenseitemedit", "haverelorg", new QFilter[]{new QFilter("id", "in", relExpItems.toArray())});
                    for (DynamicObject item : items) {
                        item.set("haverelorg", false);
                    }
                    SaveServiceHelper.save(items);
                }

                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ExpitemRelDeptEdit_0", "bd-assistant-formplugin"));
            } catch (KDBizException bizEx) {
                txHandle.markRollback();
                this.getView().showTipNotification(bizEx.getMessage());
            } catch (Exception ex) {
                txHandle.markRollback();
                log.error(ex);
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，请稍后重试。", "ER-E-410678", "bd-assistant-formplugin"));
            }
        }
        //记录日志
        String msg;
        // Runs after the transaction block, so a log entry is written even when the save failed;
        // the wording differs between add-only and overwrite mode.
        if("true".equals(reldeptnew)){
            msg = String.format(ResManager.loadKDString("费用项目添加关联部门", "ExpitemRelDeptEdit_1", "bd-assistant-formplugin"));
        }else{
            msg = String.format(ResManager.loadKDString("费用项目关联部门覆盖", "ExpitemRelDeptEdit_2", "bd-assistant-formplugin"));
        }
        String opName = String.format(ResManager.loadKDString("保存", "ExpitemRelDeptEdit_3", "bd-assistant-formplugin"));
        AppLogInfo logInfo = LogUtils.recordLogInfo(msg, RequestContext.get().getOrgId(), opName, this.getView());

        ILogService logService = ServiceFactory.getService(ILogService.class);
        logService.addLog(logInfo);

        time2 = System.currentTimeMillis();
        sb.append(String.format("saveExpItemRelDept-6: %sms\n", (time2 - time1)));


        log.info(sb.toString());
    }


    /**
     * Inserts one batch of relation rows, on the saving thread, for small and large saves alike.
     */
    public static class SaveTask implements Callable<int[]> {

        /**
         * Rows for one batch, each an array in the INSERT column order.
         */
        private List<Object[]> params;

        public SaveTask(List<Object[]> params) {
            this.params = params;
        }

        @Override
        public int[] call() throws Exception {
            return exec();
        }

        /**
         * Sends all rows in one executeBatch call on the basedata route and returns its result
         * array.
         */
        public int[] exec() {
            String sql = "INSERT INTO t_bd_expitemreldept(FId,fexpitemid,frelorgid,fcreatorid,fcreatetime) VALUES (?,?,?,?,?)";

            return DB.executeBatch(DBRoute.basedata, sql, params);

        }
    }


    /**
     * Appends one entry row per org found by queryOrgInfo; ids with no row in the current language
     * get no entry row. Row indexes restart at 0 because they are relative to this batch.
     */
    private void fillAuthOrgEntry(Set<Long> orgids) {
        List<Object[]> orgLst = queryOrgInfo(orgids);
        // 进行分录设值
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter vs = new TableValueSetter();
        int rowIndex = 0;
        model.beginInit();
        for (Object[] orgObj : orgLst) {
            vs.set("orgid", orgObj[0], rowIndex);
            vs.set("orgnumber", orgObj[1], rowIndex);
            vs.set("orgname", orgObj[2], rowIndex);
            rowIndex++;
        }
        model.batchCreateNewEntryRow("orgrelate", vs);
        model.endInit();
        this.getView().updateView("orgrelate");
    }



}
