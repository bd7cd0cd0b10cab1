// Stand-in of the host platform API: a list view: filters, columns, rows, selection, tree and list events of its plug-ins.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

public class ListView extends FormView implements IListView {
    private final ControlFilters controlFilters = new ControlFilters();
    private TreeListModel treeModel;
    private Object currentNode;
    private List<IListColumn> columns;
    private QFilter[] filters;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<Map<String, Object>> cells = new ArrayList<>();

    public ListView(ListShowParameter param, FormView parent) {
        super(param, parent, param.getBillFormId());
        if (entityType() != null && entityType().getAllFields().containsKey("createorg")) {
            getPageCache().put("createOrg", String.valueOf(RequestContext.get().getOrgId()));
        }
    }

    /** The list template's plug-ins, then the listed entity's "listPlugins". */
    @Override
    protected List<String> pluginNames() {
        List<String> l = super.pluginNames();
        l.addAll(names(entityMeta.getJSONArray("listPlugins")));
        return l;
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) event.accept((AbstractListPlugin) p);
        });
    }

    private BillList billList() { return getControl("billlistap"); }

    @Override
    protected void addControls() { addControl("billlistap", BillList.class); }

    @Override
    protected void createData(EventObject e) {
        model = new AbstractFormDataModel(null, null) {};
        if (plugins.stream().anyMatch(p -> p instanceof AbstractTreeListPlugin)) treeModel = new TreeListModel();
        fire(p -> p.createNewData(new BizDataEventArgs(this)));
        fire(p -> p.afterCreateNewData(e));
        fireList(p -> p.filterContainerInit(new FilterContainerInitArgs(this)));
    }

    @Override
    protected void bindData() {
        columns = new ArrayList<>();
        JSONArray names = entityMeta.getJSONArray("listColumns");
        if (names == null) {
            names = new JSONArray();
            for (IDataEntityProperty p : entityType().getFields().values()) {
                if (!p.getName().equals("id")) names.add(p instanceof BasedataProp ? p.getName() + ".name" : p.getName());
            }
        }
        for (Object n : names) {
            ListColumn c = new ListColumn();
            c.setKey((String) n);
            c.setFieldName((String) n);
            c.setListFieldKey((String) n);
            c.setCaption(new LocaleString((String) n));
            columns.add(c);
        }
        BeforeCreateListColumnsArgs a = new BeforeCreateListColumnsArgs(billList(), columns);
        fireList(p -> p.beforeCreateListColumns(a));
        billList().getListeners().stream().filter(l -> l instanceof CreateListColumnsListener)
                .forEach(l -> ((CreateListColumnsListener) l).createListColumns(a));
        columns = a.getListColumns();
        refresh();
    }

    /** Rebuilds the tree (refreshNode) and the rows: setFilter, the data provider, packageData of every cell. */
    public void refresh() {
        if (treeModel != null) {
            fire(p -> {
                if (p instanceof AbstractTreeListPlugin) ((AbstractTreeListPlugin) p).refreshNode(new RefreshNodeEvent(treeModel));
            });
            if (entityType().findProperty("parent") != null) treeModel.nodes = QueryServiceHelper.query(entityId, "id,parent,number", treeModel.getTreeFilter().toArray(new QFilter[0]),
                    (String) treeModel.getQueryParas().get("order"));
        }
        SetFilterEvent sf = new SetFilterEvent(this);
        fireList(p -> p.setFilter(sf));
        List<QFilter> fs = new ArrayList<>();
        ListFilterParameter lfp = ((ListShowParameter) param).getListFilterParameter();
        if (lfp != null) fs.addAll(lfp.getQFilters());
        fs.addAll(sf.getQFilters());
        fs.addAll(sf.getCustomQFilters());
        if (billList().getFilter() != null) fs.add(billList().getFilter());
        controlFilters.getFilters().values().forEach(f -> fs.add(new QFilter(f.getFieldName(), "in", f.getValue())));
        filters = fs.toArray(new QFilter[0]);
        BeforeCreateListDataProviderArgs pa = new BeforeCreateListDataProviderArgs(billList());
        fireList(p -> p.beforeCreateListDataProvider(pa));
        ListDataProvider dp = pa.getListDataProvider() != null ? pa.getListDataProvider() : new ListDataProvider();
        dp.entityId = entityId;
        dp.filters = filters;
        dp.orderBy = billList().getOrderBy();
        if (columns.stream().anyMatch(c -> entityType().findProperty(c.getFieldName().split("\\.")[0]) instanceof EntryProp)) {
            dp.select = columns.stream().map(IListColumn::getFieldName).filter(this::isPath).collect(Collectors.joining(",", "id,", ""));
        }
        // Every row is read in one call, from index 0 with no limit, whereas the platform's list
        // fetches its rows a page at a time through the data provider.
        rows = dp.getData(0, Integer.MAX_VALUE);
        cells.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> cell = new LinkedHashMap<>();
            for (IListColumn c : columns) {
                PackageDataEvent e = new PackageDataEvent(new ColumnDesc(c.getListFieldKey()), row, value(row, c.getFieldName()));
                fireList(p -> p.packageData(e));
                cell.put(c.getListFieldKey(), e.getFormatValue());
            }
            cells.add(cell);
        }
    }

    private static Object value(DynamicObject row, String field) {
        try {
            return row.get(field);
        } catch (IllegalArgumentException noSuchField) {
            return null;
        }
    }

    private boolean isPath(String field) {
        try {
            return Store.checkFields(entityType(), field) != null;
        } catch (IllegalArgumentException noSuchField) {
            return false;
        }
    }

    /** Rebinds the list: beforeBindData, the rows, afterBindData. */
    @Override
    public void updateView() {
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        refresh();
        fire(p -> p.afterBindData(e));
    }

    public ListSelectedRowCollection getSelectedRows() { return billList().getSelectedRows(); }

    public ControlFilters getControlFilters() { return controlFilters; }

    public TreeListModel getTreeModel() { return treeModel; }

    @Override
    protected DynamicObject[] operationData() {
        return BusinessDataServiceHelper.load(getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(),
                entityType());
    }

    @Override
    protected void otherOperation(String type) {
        if (!"new".equals(type)) super.otherOperation(type);
        showBill(null);
    }

    /** Opens the bill (base-data) form of a row (null pk: a new one), unless beforeShowBill cancels. */
    private void showBill(Object pk) {
        BillShowParameter p = billParameter();
        p.setFormId(entityId);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (pk == null && treeModel != null && currentNode != null) p.getInitValues().put("parent", currentNode);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        fireList(l -> l.beforeShowBill(e));
        if (!e.isCancel()) showForm(p);
    }

    // ---------------------------------------------------------------- user actions

    /** Selects the rows with these primary keys. */
    public void selectRows(Object... pks) {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (Object pk : pks) c.add(new ListSelectedRow(pk));
        billList().setSelectedRows(c);
    }

    /** Selects a node of a tree list's tree: "new" then opens the new record under it. */
    public void selectNode(Object nodeId) { currentNode = nodeId; }

    private ListRowClickEvent rowEvent(int rowIndex, boolean dbl) {
        selectRows(rows.get(rowIndex).getPkValue());
        ListRowClickEvent e = new ListRowClickEvent(billList(), rowIndex);
        fire(p -> {
            if (!(p instanceof RowClickEventListener)) return;
            if (dbl) ((RowClickEventListener) p).listRowDoubleClick(e);
            else ((RowClickEventListener) p).listRowClick(e);
        });
        return e;
    }

    public void rowClick(int rowIndex) { rowEvent(rowIndex, false); }

    /** Double click: listRowDoubleClick, then (unless cancelled) a lookup list returns the row and closes, another list opens the bill. */
    public void rowDoubleClick(int rowIndex) {
        if (rowEvent(rowIndex, true).isCancel()) return;
        if (((ListShowParameter) param).isLookUp()) {
            returnDataToParent(getSelectedRows());
            close();
        } else showBill(rows.get(rowIndex).getPkValue());
    }

    /** A click on a hyperlink cell: billListHyperLinkClick; unless cancelled the row's bill opens. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        selectRows(rows.get(rowIndex).getPkValue());
        HyperLinkClickArgs a = new HyperLinkClickArgs(new HyperLinkClickEvent(billList(), fieldName, rowIndex));
        fireList(p -> p.billListHyperLinkClick(a));
        if (!a.isCancel()) showBill(rows.get(rowIndex).getPkValue());
    }

    /** The user filters the list on a field (the filter becomes current) and the list refreshes. */
    public void setControlFilter(String fieldName, Object... values) {
        controlFilters.setFilter(fieldName, new ArrayList<>(Arrays.asList(values)));
        refresh();
    }

    /** The filters of a common filter column's values (filterColumnSetFilter, source CommonFilterColumn). */
    public List<QFilter> filterColumnSetFilter(String fieldName) {
        SetFilterEvent e = new SetFilterEvent(new CommonFilterColumn(fieldName));
        fireList(p -> p.filterColumnSetFilter(e));
        return e.getQFilters();
    }

    /** The filters of the F7 of a filter container field (filterContainerBeforeF7Select). */
    public List<QFilter> filterContainerF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        fireList(p -> p.filterContainerBeforeF7Select(e));
        return e.getQfilters();
    }

    /** Exports the listed records: beforeQueryOfExport (select fields), the query, afterQueryOfExport. */
    public DynamicObject[] export() {
        String fields = columns.stream().map(c -> c.getFieldName().split("\\.")[0]).filter(f -> entityType().getAllFields().containsKey(f))
                .distinct().collect(Collectors.joining(","));
        BeforeQueryOfExportEvent b = new BeforeQueryOfExportEvent(this, fields.isEmpty() ? "id" : "id," + fields);
        fireList(p -> p.beforeQueryOfExport(b));
        DynamicObject[] values = BusinessDataServiceHelper.load(entityId, b.getSelectFields(), filters);
        fireList(p -> p.afterQueryOfExport(new AfterQueryOfExportEvent(this, values)));
        return values;
    }

    // ---------------------------------------------------------------- read-backs

    public DynamicObjectCollection getRows() { return rows; }

    public List<IListColumn> getColumns() { return columns; }

    /** The shown (packaged) value of a cell. */
    public Object getCellValue(int rowIndex, String listFieldKey) { return cells.get(rowIndex).get(listFieldKey); }
}
