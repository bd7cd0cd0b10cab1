/*
 * Adds behaviour to the expense item tree list: it sorts by number and checks the relation toolbar
 * buttons before they run. Those checks require every selected row to be created by the org cached
 * under "createOrg", and for the department buttons the selected items plus all their descendants
 * may not exceed 1000. After a successful Donothing operation it opens the matching relation edit
 * or view form in a new main tab, carrying the selected ids and an org. The "reldept" operation is
 * cancelled and replaced by a Yes/No confirm, and a Yes answer opens the edit form through
 * confirmCallBack. It also applies serialized pre-filters and narrows the tree to matching nodes
 * and their ancestors.
 */
package kd.bd.assistant.plugin.er.web;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements IConfirmCallBack so the confirm dialog raised in beforeDoOperation reports its answer
 * back to confirmCallBack on this same plugin.
 */
public class ExpenseItemList extends AbstractTreeListPlugin implements IConfirmCallBack {

	private static final Log logger = LogFactory.getLog(ExpenseItemList.class);
	
	/**
	 * The class name is passed as the algo key for every DataSet query in this plugin.
	 */
	private static final String ALGO = ExpenseItemList.class.getName();

	@Override
	public void initialize() {
		super.initialize();

		BillList list = this.getControl("billlistap");
		// Only orders the list grid; refreshNode sets the same "number asc" order separately on
		// the tree model.
		list.setOrderBy("number asc");

	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		if ("bar_setrelation".equals(key) // 设置关联页签
				|| "bar_reldept".equals(key) // 关联部门
				|| "bar_viewreldept".equals(key) // 查看关联部门
				|| "bar_reldeptnew".equals(key)
				|| "bar_relcenter".equals(key)) { // 关联成本中心
			// 1、判断所选数据的创建组织，是否是当前组织。
			// 2、需要判断所有关联的的费用项目总数是否超过1000个
			ListSelectedRowCollection rows = this.getSelectedFirstRowKey();
			// getSelectedFirstRowKey returns null when the view is not a list view, so both null
			// and an empty selection cancel the click.
			if (rows == null || rows.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择数据。", "ExpenseItemList_0", "bd-assistant-formplugin"));
				evt.setCancel(true);
				return;
			}
			Set<Long> createOrgIds = getSelectDataCreateOrg(rows);
			// Requires the page cache to hold a numeric "createOrg" value; parseLong throws if the
			// entry is absent or not a number.
			long useOrgId = Long.parseLong(this.getPageCache().get("createOrg"));
			// One mismatch is enough to cancel: with creator orgs {100, 200} and cached org 100,
			// the 200 is found and the click is refused.
			boolean isOtherCreateOrg = createOrgIds.stream().filter(v -> !v.equals(useOrgId)).findAny().isPresent();
			if (isOtherCreateOrg) {
				this.getView().showTipNotification(ResManager.loadKDString("不能修改非本组织创建的数据。", "ExpenseItemList_1",
						"bd-assistant-formplugin"));
				evt.setCancel(true);
				return;
			}
			
			// The 1000-item limit is computed for all five buttons but only blocks the two
			// department-association buttons below.
			String info  = this.getExpenseItemRealSizeLimitInfo();
			if ("bar_reldept".equals(key) || "bar_reldeptnew".equals(key)) {
				if (StringUtils.isNotEmpty(info)) {
					this.getView().showTipNotification(info);
					evt.setCancel(true);
				}
			} 
		}

	}

	/**
	 * Loads only createorg for the selected ids and collects the distinct creator org ids, so
	 * several rows from one org yield a single entry.
	 */
	private Set<Long> getSelectDataCreateOrg(ListSelectedRowCollection rows) {
		List<Object> ids = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
		Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("er_expenseitemedit",
				"createorg", new QFilter[] { new QFilter("id", "in", ids) });
		return datas.values().stream().map(v -> v.getLong("createorg.id")).collect(Collectors.toSet());
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		
		String itemKey = evt.getItemKey();
		// This is the only item key handled on click; the other buttons act through operations in
		// before/afterDoOperation.
		if("bar_updateallhaverelorg".equals(itemKey)) {
			this.updateAllHaveRelOrg();
		}
	}
	
	/**
	 * Reads every distinct item id from the department relation table and sets haverelorg to true
	 * on each of those expense items. It never clears the flag on items that have no relation.
	 */
	public void updateAllHaveRelOrg() {
		String sql = "select distinct fexpitemid from t_bd_expitemreldept where 1=1;";
		
		Set<Long> expItemIds = new HashSet<>(16);
		try (DataSet ds = DB.queryDataSet(ALGO, DBRoute.basedata, sql)) {
			for (Row row : ds) {
				expItemIds.add(row.getLong("fexpitemid"));
			}
		}
		
		// With no relation rows, nothing is loaded or saved and no success notification is shown.
		if (expItemIds.size() == 0) {
			return;
		}
		
		// Batches keep each "in" filter bounded; for example, 7000 ids split into 3000, 3000 and
		// 1000, giving three load-and-update round trips.
		Lists.partition(new ArrayList<>(expItemIds), 3000).forEach(ids -> {
			QFilter idsFilter = new QFilter("id", "in", ids);
			DynamicObject[] expItems = BusinessDataServiceHelper.load("er_expenseitemedit", 
					"id,haverelorg", new QFilter[] {idsFilter});
			for (DynamicObject expItem : expItems) {
				expItem.set("haverelorg", Boolean.TRUE);
			}
			
			SaveServiceHelper.update(expItems);
		});
		
		this.getView().showSuccessNotification("update all expenseitem haverelorg success.");
		
	}
	
	
	/**
	 * Fills "expitems" with the selected Long primary keys and "org" from the list's useorg.id
	 * control filter. When that filter is empty it falls back to the cached create org, and when
	 * both are empty no "org" key is written. Primary keys must be Long or the cast fails.
	 */
	private void buildExpItemParam(Map<String, Object> param) {
		ListView list = (ListView) this.getView();
		ListSelectedRowCollection selectedRows = list.getSelectedRows();
		List<Long> expItems = new ArrayList<>();
		// 费用项目
		for (ListSelectedRow row : selectedRows) {
			if (row != null && row.getPrimaryKeyValue() != null) {
				expItems.add((Long) row.getPrimaryKeyValue());
			}
		}
		param.put("expitems", expItems);
		// 组织
		ControlFilters filters = list.getControlFilters();
		List<Object> orgs = filters.getFilter("useorg.id");
		if (orgs != null && !(orgs.isEmpty())) {
			// When several use orgs are filtered, only the first one is passed on.
			String org = orgs.get(0).toString();
			param.put("org", org);
		} else {
			String createOrg = this.getPageCache().get("createOrg");
			if (StringUtils.isNotBlank(createOrg)) {
				param.put("org", createOrg);
			}
		}
	}
	/**
	 * 弹出窗口回调
	 * @param closedCallBackEvent
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		// The action id matches the CloseCallBack registered when the setting form is opened in
		// afterDoOperation; closing any other form does not refresh the list.
		if ("er_expenseitem_setting".equals(closedCallBackEvent.getActionId())) {
			IListView view = (IListView) this.getView();
			view.refresh();
		}
	}

	/**
	 * Shared by every form this list opens: fillShowParameter puts the selected ids under "id",
	 * and the form is shown as a new main tab.
	 */
	private FormShowParameter createShowEditPageParameter(String showFormID){
		Map<String, Object> param = new HashMap<>();
		param.put("formId", showFormID); // 表单ID
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
		fillShowParameter(showParameter);

		OpenStyle openStyle = showParameter.getOpenStyle();
		openStyle.setShowType(ShowType.MainNewTabPage);
		return showParameter;
	}

	/**
	 * 获取列表的选中行，非列表视图时返回null
	 */
	protected <T> T getSelectedFirstRowKey() {
		IFormView iFormView = this.getView();
		if (!(iFormView instanceof IListView)) {
			return null;
		}
		IListView listView = (IListView) iFormView;
		return (T) listView.getSelectedRows();

	}

	/**
	 * Passes every selected primary key under the custom parameter "id".
	 */
	protected void fillShowParameter(FormShowParameter formShowParameter) {
		ListSelectedRowCollection selectedRowCollection = getSelectedFirstRowKey();
		List<Object> selectedAllPkList = new ArrayList<>();
		for (ListSelectedRow selectedRow : selectedRowCollection) {
			selectedAllPkList.add(selectedRow.getPrimaryKeyValue());
		}
		formShowParameter.setCustomParam("id", selectedAllPkList);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		try {
			String fs = (String) customParams.get("preFilters");
			if (fs != null) {
				QFilter qFilter = QFilter.fromSerializedString(fs);
				e.getQFilters().add(qFilter);
			}

			Boolean isWFCondition = (Boolean) customParams.get("WFCONDITION");
			if(isWFCondition != null && isWFCondition) {
				e.getQFilters().add(new QFilter("enable", "=", Boolean.TRUE));
			}
		} catch (Exception exp) {
			logger.error("ExpenseItemList_setFilter>>>", exp);
		}
	}

	@Override
	public void refreshNode(RefreshNodeEvent e) {
		super.refreshNode(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		List<QFilter> listFilters = null;
		if (formShowParameter instanceof ListShowParameter) {
			ListShowParameter param = (ListShowParameter) formShowParameter;
			listFilters = param.getListFilterParameter().getQFilters();
		}
		if (listFilters != null && listFilters.size() > 0) {
			// 找出符合条件的节点及其所有上级节点
			Set<Long> parentIdSet = new HashSet<>();
			Set<Long> selfIdSet = new HashSet<>();
			try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "er_expenseitemedit", "parent,id",
					listFilters.toArray(new QFilter[0]), null)) {
				for (Row row : ds) {
					Long parentId = row.getLong("parent");
					// A parent of 0 marks a root item, so it is not treated as an ancestor.
					if (parentId != 0) {
						parentIdSet.add(parentId);
					}
					selfIdSet.add(row.getLong("id"));
				}
			}

			// Walks one level up per query. The loop is capped at 11 passes, because loopCount
			// runs from 0 through 10, so ancestors beyond that depth are not added. Trace: a match
			// C under B, under A, under root. The start set is {B}. Pass 1 queries B and finds A.
			// Pass 2 queries A, finds only parent 0, and breaks. The result is {B, A} plus {C}.
			int loopCount = 0;
			Set<Long> curParentIdSet = new HashSet<>(parentIdSet);
			Set<Long> allParentIdSet = new HashSet<>();
			// containsAll stops the walk once the next level has all been visited already, which
			// also ends a cyclic parent chain.
			while (loopCount <= 10 && !allParentIdSet.containsAll(curParentIdSet)) {
				loopCount++;
				allParentIdSet.addAll(curParentIdSet);
				// 以curParentIdSet 为基础，继续向上查找，一直找到没有父节点
				try (DataSet ds1 = QueryServiceHelper.queryDataSet(ALGO, "er_expenseitemedit", "parent",
						new QFilter("id", "in", curParentIdSet).toArray(), null)) {
					curParentIdSet.clear();
					for (Row row : ds1) {
						Long parentId = row.getLong("parent");
						if (parentId > 0) {
							curParentIdSet.add(parentId);
							parentIdSet.add(parentId);
						}
					}
					if (curParentIdSet.isEmpty()) {
						break;
					}
				}
			}
			List<QFilter> treeFilters = this.getTreeModel().getTreeFilter();
			parentIdSet.addAll(selfIdSet);
			// Cleared first so earlier tree filters cannot narrow the rebuilt id set.
			treeFilters.clear();
			treeFilters.add(new QFilter("id", "in", parentIdSet));
		}
		// The tree order is set on every refresh, whether or not list filters were present.
		TreeListModel treeListModel = (TreeListModel) e.getSource();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("order", "number asc");
		treeListModel.setQueryParas(map);
	}

	/**
	 * 列表操作按钮前，设置参数
	 *
	 * @param e 事件参数
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		// For "multimodify", the cached create org is handed to the operation as the option
		// variable "createorg".
		String createorg = this.getPageCache().get("createOrg");
		Object source = e.getSource();
		if (source instanceof Donothing) {
			Donothing opt = (Donothing) source;
			String operateKey = opt.getOperateKey();

			if (StringUtils.equals("multimodify", operateKey)) {
				OperateOption option = opt.getOption();
				if (option != null) {
					option.setVariableValue("createorg", createorg);
				}
			} else if (StringUtils.equals("reldept", operateKey)) {
				String info = ResManager.loadKDString(
						"此按钮适用于对“关联部门”完全相同的费用项目进行批量操作。如果勾选的费用项目“关联部门”不同，系统会自动将“关联部门”范围合并，与费用项目重新关联，并基于重新关联的部门数据进行增加或移除。请确认是否继续？",
						"ExpenseItemList_3", "bd-assistant-formplugin");
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("reldept", this);
				this.getView().showConfirm(info, MessageBoxOptions.YesNo, confirmCallBacks);
				// Cancelling stops the operation from running now; the real work continues in
				// confirmCallBack only if the user answers Yes.
				e.setCancel(true);
			}
		}

	}
	
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Only the "reldept" callback with a Yes result opens the edit form; No closes the dialog
		// with no further action.
		if ("reldept".equals(messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			// 是
			FormShowParameter showParameter = createShowEditPageParameter("bd_expitemreldeptedit");

			Map<String, Object> param = showParameter.getCustomParams();
			// The null branch gives buildExpItemParam a map to fill when the show parameter has no
			// custom params yet.
			param = (param == null) ? new HashMap<>() : param;
			this.buildExpItemParam(param);
			showParameter.setCustomParams(param);

			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 列表操作按钮执行后，打开对应的关联页面
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		Object source = e.getSource();

		// Stays false when there is no operation result, so the form-opening branches below run
		// only after a successful operation.
		boolean isSuccess = false;
		if (e.getOperationResult() != null) {
			isSuccess = e.getOperationResult().isSuccess();
		}

		if (source instanceof Donothing) {
			Donothing opt = (Donothing) source;
			String operateKey = opt.getOperateKey();
			if (StringUtils.equals("multimodify", operateKey)) {
				OperationResult operationResult = e.getOperationResult();
				if (operationResult != null) {
					// The tip and view refresh appear only when at least one primary key
					// succeeded.
					if (!operationResult.getSuccessPkIds().isEmpty()) {
						this.getView().showTipNotification(ResManager.loadKDString("执行完成", "ExpenseItemList_2",
								"bd-assistant-formplugin"));
						this.getView().updateView();
					}
				}
			}

			// 查看关联部门
			if (StringUtils.equals("viewreldept", operateKey) && isSuccess) {
				FormShowParameter showParameter = createShowEditPageParameter("bd_expitemreldeptview");

				Map<String, Object> param = showParameter.getCustomParams();
				param = (param == null) ? new HashMap<>() : param;
				this.buildExpItemParam(param);
				showParameter.setCustomParams(param);

				this.getView().showForm(showParameter);
			} else if (StringUtils.equals("reldeptnew", operateKey) && isSuccess) {
				FormShowParameter showParameter = createShowEditPageParameter("bd_expitemreldeptedit");
				
				Map<String, Object> param = showParameter.getCustomParams();
				param = (param == null) ? new HashMap<>() : param;
				this.buildExpItemParam(param);
				// The "reldeptnew" flag marks this path; the confirm path in confirmCallBack opens
				// the same form without it.
				param.put("reldeptnew", "true");
				showParameter.setCustomParams(param);
				
				this.getView().showForm(showParameter);
			} else if (StringUtils.equals("setrelation", operateKey) && isSuccess) {
				FormShowParameter parameter = createShowEditPageParameter("er_expenseitem_setting");
				// Registers the close callback that closedCallBack checks, so the list refreshes
				// after the setting form closes.
				parameter.setCloseCallBack(new CloseCallBack(this, "er_expenseitem_setting"));
				parameter.setStatus(OperationStatus.EDIT);

				this.getView().showForm(parameter);
			} else if (StringUtils.equals("relcenter", operateKey) && isSuccess) {
				FormShowParameter showParameter = createShowEditPageParameter("bd_expitemrelcenteredit");
				
				Map<String, Object> param = showParameter.getCustomParams();
				param = (param == null) ? new HashMap<>() : param;
				this.buildExpItemParam(param);
				showParameter.setCustomParams(param);

				this.getView().showForm(showParameter);
			} else if (StringUtils.equals("viewrelcenter", operateKey) && isSuccess) {
				// 查看关联成本中心
				FormShowParameter showParameter = createShowEditPageParameter("bd_expitemrelcenterview");
				
				Map<String, Object> param = showParameter.getCustomParams();
				param = (param == null) ? new HashMap<>() : param;
				this.buildExpItemParam(param);
				showParameter.setCustomParams(param);

				this.getView().showForm(showParameter);
			}
			
		}


	}
	
	// 校验所选费用项目及其子级费用项目的数量，不能超过1000个
	private String getExpenseItemRealSizeLimitInfo() {
		ListView list = (ListView) this.getView();
		ListSelectedRowCollection selectedRows = list.getSelectedRows();
		List<Long> expItems = new ArrayList<>();
		// 费用项目
		for (ListSelectedRow row : selectedRows) {
			if (row != null && row.getPrimaryKeyValue() != null) {
				expItems.add((Long) row.getPrimaryKeyValue());
			}
		}
		Set<Long> relExpItems = new HashSet<>(expItems);
		relExpItems.addAll(expItems);
		
		// 查找当前选择费用及至其子级节点，实际个数不能超过1000个
		Set<Long> levelExpItems = new HashSet<>(relExpItems);
		// Each pass replaces the frontier with the children of the previous level and stops on a
		// level with no children. For example, one item with 3 children, each having 2 children,
		// gives 1 + 3 + 6 = 10.
		while(!levelExpItems.isEmpty()) {
			QFilter[] filters = new QFilter("parent", "in", levelExpItems).toArray();
			try(DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "er_expenseitemedit", "id", filters, null)) {
				levelExpItems.clear();
				for(Row row : ds) {
					levelExpItems.add(row.getLong("id"));
				}
				relExpItems.addAll(levelExpItems);
			}
		}
		
		String msg = "";
		// Exactly 1000 is still allowed; the message appears from 1001 upward.
		if (relExpItems.size() > 1000) {
			msg = String.format(ResManager.loadKDString("所选费用项目及其子级费用项目数量不能超过1000个，当前为%d个，请重新选择。", "EM-E-732311", 
					"bd-assistant-formplugin"), relExpItems.size());
		}
		
		return msg;
	}

}
