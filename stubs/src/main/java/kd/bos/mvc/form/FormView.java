// Stand-in of the host platform API: a form view built from metadata; fires plug-in events, runs operations, records what it shows.
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasedataController;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Meta;

public class FormView implements IFormView {
    private static final Map<String, Class<? extends Control>> CONTROL_TYPES = Map.of("EntryGrid", EntryGrid.class,
            "TreeView", TreeView.class, "Tab", Tab.class, "TextEdit", TextEdit.class, "FilterGrid", FilterGrid.class,
            "BasedataEdit", BasedataEdit.class, "MulBasedataEdit", MulBasedataEdit.class, "BillList", BillList.class);

    private final String pageId = UUID.randomUUID().toString();
    protected final FormShowParameter param;
    protected final FormView parent;
    /** The form's metadata and that of the entity it edits or lists (empty when there is none). */
    protected final JSONObject meta, entityMeta;
    protected final String entityId;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public String getPageId() { return pageId; }

        public String get(String key) { return cache.get(key); }

        public void put(String key, String value) { cache.put(key, value); }

        public void remove(String key) { cache.remove(key); }
    };
    protected AbstractFormDataModel model;
    private final List<String> tips = new ArrayList<>(), errors = new ArrayList<>(), successes = new ArrayList<>(),
            confirms = new ArrayList<>();
    private final Deque<ConfirmCallBackListener> pendingConfirms = new ArrayDeque<>();
    private final List<FormView> shownViews = new ArrayList<>();
    private final Map<String, Boolean> enabled = new HashMap<>(), visible = new HashMap<>();
    private Object returnData;
    private boolean closed;

    /** Opens the form or list of a show parameter, as a child of parent (null for a root view). */
    public static FormView show(FormShowParameter p, FormView parent) {
        FormView v = p instanceof ListShowParameter ? new ListView((ListShowParameter) p, parent) : new FormView(p, parent);
        v.open();
        return v;
    }

    protected FormView(FormShowParameter param, FormView parent, String entityId) {
        this.param = param;
        this.parent = parent;
        this.entityId = entityId;
        this.meta = orEmpty(Meta.get(param.getFormId()));
        this.entityMeta = orEmpty(Meta.get(entityId));
        param.setPageId(pageId);
        if (parent != null) param.setParentPageId(parent.pageId);
        Host.VIEWS.put(pageId, this);
    }

    protected FormView(FormShowParameter param, FormView parent) {
        this(param, parent, (String) orEmpty(Meta.get(param.getFormId())).getOrDefault("entity", param.getFormId()));
    }

    private static JSONObject orEmpty(JSONObject o) { return o == null ? new JSONObject() : o; }

    protected MainEntityType entityType() { return EntityMetadataCache.getDataEntityType(entityId); }

    /** Class names of the plug-ins this view creates (besides those added by addCustPlugin). */
    protected List<String> pluginNames() { return names(meta.getJSONArray("plugins")); }

    protected static List<String> names(JSONArray a) { return a == null ? new ArrayList<>() : a.toJavaList(String.class); }

    @SuppressWarnings("unchecked")
    protected static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** The field controls of the entity. */
    protected void addControls() {
        MainEntityType type = entityType();
        if (type != null) type.getAllFields().forEach((k, p) -> addControl(k, p instanceof MulBasedataProp ? MulBasedataEdit.class
                : p instanceof BasedataProp ? BasedataEdit.class : p instanceof EntryProp ? EntryGrid.class
                : p instanceof TextProp ? TextEdit.class : Control.class));
    }

    protected void open() {
        addControls();
        JSONObject cs = meta.getJSONObject("controls");
        if (cs != null) cs.forEach((k, t) -> addControl(k, CONTROL_TYPES.getOrDefault(t, Control.class)));
        List<String> names = pluginNames();
        names.addAll(param.getCustPlugins());
        for (String n : names) {
            AbstractFormPlugin p = create(n);
            p.setView(this);
            plugins.add(p);
        }
        EventObject e = new EventObject(this);
        fire(p -> p.initialize());
        fire(p -> p.registerListener(e));
        createData(e);
        fire(p -> p.beforeBindData(e));
        bindData();
        fire(p -> p.afterBindData(e));
    }

    protected void createData(EventObject e) {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        boolean copy = Boolean.TRUE.equals(param.getCustomParam("iscopy")), load = pk != null && !copy;
        if (param.getStatus() == null) param.setStatus(load ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        model = new AbstractFormDataModel(null, this::propertyChanged) {};
        if (entityType() == null) {
            fire(p -> p.afterCreateNewData(e));
        } else if (copy) {
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entityId);
            copy(BusinessDataServiceHelper.loadSingle(pk, entityId), o);
            model.setDataEntity(o);
            fire(p -> p.afterCopyData(e));
        } else if (load) {
            fire(p -> p.loadData(new LoadDataEventArgs(this)));
            model.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, entityId));
            fire(p -> p.afterLoadData(e));
        } else {
            fire(p -> p.createNewData(new BizDataEventArgs(this)));
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entityId);
            if (param instanceof BillShowParameter) ((BillShowParameter) param).getInitValues().forEach(o::set);
            model.setDataEntity(o);
            fire(p -> p.afterCreateNewData(e));
        }
    }

    /** Copies every value but the ids, entries row by row. */
    private static void copy(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
            if (p.getName().equals("id")) continue;
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(p.getName());
                from.getDynamicObjectCollection(p.getName()).forEach(r -> copy(r, rows.addNew()));
            } else to.set(p.getName(), from.get(p.getName()));
        }
    }

    protected void bindData() {
    }

    protected void addControl(String key, Class<? extends Control> type) {
        Control c = create(type.getName());
        c.setKey(key);
        c.setView(this);
        controls.put(key, c);
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    private void propertyChanged(PropertyChangedArgs e) { fire(p -> p.propertyChanged(e)); }

    public Control getOrCreateControl(String key) {
        if (!controls.containsKey(key)) addControl(key, Control.class);
        return controls.get(key);
    }

    /** Plug-ins that registered for clicks (or item clicks) of this control. */
    protected List<AbstractFormPlugin> listeners(Control c) {
        return c.getListeners().stream().filter(l -> l instanceof AbstractFormPlugin).map(l -> (AbstractFormPlugin) l)
                .collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- IFormView

    public String getPageId() { return pageId; }

    public String getEntityId() { return param.getFormId(); }

    public AbstractFormDataModel getModel() { return model; }

    public FormShowParameter getFormShowParameter() { return param; }

    public IPageCache getPageCache() { return pageCache; }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) { return (T) controls.get(key); }

    public FormView getParentView() { return parent; }

    public IFormView getViewNoPlugin(String pageId) { return Host.VIEWS.get(pageId); }

    /**
     * Notifications are only stored in lists that getTips, getErrors and getSuccesses read back,
     * while the platform view shows them to the user.
     */
    public void showTipNotification(String message) { tips.add(message); }

    public void showErrorNotification(String message) { errors.add(message); }

    public void showSuccessNotification(String message) { successes.add(message); }

    public void showConfirm(String message, MessageBoxOptions options) { showConfirm(message, options, null); }

    /**
     * The message is only recorded and its listener stacked for answerConfirm, while the platform
     * view opens a message box and calls back once the user answers.
     */
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(message);
        if (listener != null) pendingConfirms.push(listener);
    }

    /**
     * Visibility and enablement are only stored per key for isVisible and isEnabled, while the
     * platform view changes the controls on the client.
     */
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) visible.put(k, value);
    }

    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) enabled.put(k, value);
    }

    /** Shows a child form; the first one shown into a tab page (NewTabPage, target key) makes that page current. */
    public void showForm(FormShowParameter p) {
        String page = p.getOpenStyle().getTargetKey();
        if (p.getOpenStyle().getShowType() == ShowType.NewTabPage && page != null) controls.values().forEach(c -> {
            if (c instanceof Tab && ((Tab) c).getCurrentTab() == null) ((Tab) c).activeTab(page);
        });
        shownViews.add(show(p, this));
    }

    public void returnDataToParent(Object data) { returnData = data; }

    public void close() {
        if (closed) return;
        fire(p -> p.beforeClosed(new BeforeClosedEvent(this)));
        closed = true;
        Host.VIEWS.remove(pageId);
        CloseCallBack cb = param.getCloseCallBack();
        if (parent == null || cb == null) return;
        if (cb.getPlugin() == parent) parent.f7Closed(cb.getActionId(), returnData);
        else ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(parent, cb.getActionId(), returnData));
    }

    /**
     * Does nothing in this stub, unlike the platform view, which sends the model's current values
     * to the client.
     */
    public void updateView() {
    }

    public void updateView(String key) {
    }

    // ---------------------------------------------------------------- operations

    /** The entry of a metadata section ("operations", "items") under key: the form's, else the entity's; null when none. */
    private Object metaEntry(String section, String key) {
        for (JSONObject m : new JSONObject[] {meta, entityMeta}) {
            JSONObject s = m.getJSONObject(section);
            if (s != null && s.containsKey(key)) return s.get(key);
        }
        return null;
    }

    private JSONObject operation(String key) { return orEmpty((JSONObject) metaEntry("operations", key)); }

    /** The operation's type from metadata, else its key. */
    private static String typeOf(JSONObject def, String key) { return def.getString("type") != null ? def.getString("type") : key; }

    /** The show parameter of the entity's own form: a base-data form or a bill. */
    protected BillShowParameter billParameter() {
        return "base".equals(entityMeta.getString("kind")) ? new BaseShowParameter() : new BillShowParameter();
    }

    /** Runs an operation: beforeDoOperation (may cancel), the operation with its plug-ins and validators, afterDoOperation. */
    public OperationResult invokeOperation(String key) {
        JSONObject def = operation(key);
        String type = typeOf(def, key);
        FormOperate op = "save".equals(type) ? new Save() : "donothing".equals(type) ? new Donothing() : new FormOperate();
        op.setOperateKey(key);
        OperationResult r = new OperationResult();
        BeforeDoOperationEventArgs b = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(b));
        if (b.isCancel()) {
            r.setSuccess(false);
            return r;
        }
        switch (type) {
            case "save": case "delete": case "donothing":
                runService(type, names(def.getJSONArray("plugins")), r, operationData());
                break;
            case "copy":
                showCopy();
                break;
            case "refresh":
                updateView();
                break;
            case "close":
                close();
                break;
            default:
                otherOperation(type);
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, key, r)));
        return r;
    }

    /**
     * Any operation type that invokeOperation does not handle throws here, while the platform runs
     * its other built-in operation types.
     */
    protected void otherOperation(String type) {
        throw new IllegalStateException("operation type " + type + " not supported");
    }

    /** The records an operation acts on. */
    protected DynamicObject[] operationData() { return new DynamicObject[] {model.getDataEntity()}; }

    /** Runs an operation of this view's entity on these records as one batch, as the operation service does (no form events). */
    public OperationResult operate(String key, DynamicObject[] data) {
        JSONObject def = operation(key);
        OperationResult r = new OperationResult();
        runService(typeOf(def, key), names(def.getJSONArray("plugins")), r, data);
        return r;
    }

    private void runService(String type, List<String> pluginNames, OperationResult r, DynamicObject[] data) {
        List<AbstractOperationServicePlugIn> ops = pluginNames.stream().map(n -> (AbstractOperationServicePlugIn) create(n))
                .collect(Collectors.toList());
        ops.forEach(o -> o.setOperationResult(r));
        PreparePropertysEventArgs pp = new PreparePropertysEventArgs();
        ops.forEach(o -> o.onPreparePropertys(pp));
        AddValidatorsEventArgs av = new AddValidatorsEventArgs();
        ops.forEach(o -> o.onAddValidators(av));
        ExtendedDataEntity[] ext = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) ext[i] = new ExtendedDataEntity(data[i], i);
        boolean[] bad = new boolean[data.length];
        for (AbstractValidator v : av.getValidators()) {
            v.setDataEntities(ext);
            v.validate();
            v.getErrors().forEach(e -> {
                bad[e.getDataEntityIndex()] = true;
                fail(r, e);
            });
        }
        List<DynamicObject> ok = new ArrayList<>();
        for (int i = 0; i < data.length; i++) if (!bad[i]) ok.add(data[i]);
        if (ok.isEmpty()) return;
        DynamicObject[] go = ok.toArray(new DynamicObject[0]);
        try (TXHandle tx = TX.requiresNew()) {
            try {
                ops.forEach(o -> o.beginOperationTransaction(new BeginOperationTransactionArgs(go)));
                if ("save".equals(type)) SaveServiceHelper.save(go);
                if ("delete".equals(type)) DeleteServiceHelper.delete(entityId,
                        new QFilter("id", "in", ok.stream().map(DynamicObject::getPkValue).collect(Collectors.toList())).toArray());
                ops.forEach(o -> o.endOperationTransaction(new EndOperationTransactionArgs(go)));
                ok.forEach(o -> r.getSuccessPkIds().add(o.getPkValue()));
            } catch (RuntimeException e) {
                tx.markRollback();
                fail(r, new ValidationErrorInfo("", null, 0, 0, "", "", e.getMessage(), ErrorLevel.Error));
            }
        }
        if (!"donothing".equals(type)) updateView();
    }

    private void fail(OperationResult r, ValidationErrorInfo e) {
        r.addErrorInfo(e);
        r.setSuccess(false);
        errors.add(e.getMessage());
    }

    /** Opens a copy of the record (of the first selected row in a list) in a new form. */
    private void showCopy() {
        DynamicObject[] data = operationData();
        if (data.length == 0) return;
        BillShowParameter p = billParameter();
        p.setFormId(this instanceof ListView ? entityId : param.getFormId());
        p.setPkId(data[0].getPkValue());
        p.setCustomParam("iscopy", true);
        p.setStatus(OperationStatus.ADDNEW);
        showForm(p);
    }

    // ---------------------------------------------------------------- user actions

    /** A click on a control: click(source = the control) on the plug-ins that registered it. */
    public void click(String key) {
        Control c = getOrCreateControl(key);
        listeners(c).forEach(p -> p.click(new EventObject(c)));
    }

    /** A click on a toolbar item: beforeItemClick (may cancel), itemClick, then the operation bound in metadata "items". */
    public void itemClick(String toolbarKey, String itemKey) {
        Control tb = getOrCreateControl(toolbarKey);
        List<AbstractFormPlugin> ls = this instanceof ListView ? plugins : listeners(tb);
        BeforeItemClickEvent b = new BeforeItemClickEvent(tb, itemKey);
        new ArrayList<>(ls).forEach(p -> p.beforeItemClick(b));
        if (b.isCancel()) return;
        new ArrayList<>(ls).forEach(p -> p.itemClick(new ItemClickEvent(tb, itemKey)));
        Object op = metaEntry("items", itemKey);
        if (op != null) invokeOperation((String) op);
    }

    /** Answers the latest confirm message that has a callback: confirmCallBack on its plug-in. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirms.pop();
        l.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, l.getCallBackId(), result));
    }

    /**
     * Opens the F7 list of a base-data field, for the form's use org (else its create org): the field's
     * BeforeF7SelectListeners, then the referenced entity's
     * base-data controller, then the list (bos_listf7). Closing it with selected rows sets the field.
     */
    public ListView openF7(String fieldKey) {
        IDataEntityProperty prop = entityType().getAllFields().get(fieldKey);
        String ref = prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId() : ((BasedataProp) prop).getBaseEntityId();
        ListShowParameter p = ShowFormHelper.createShowListForm(ref, prop instanceof MulBasedataProp);
        p.setCloseCallBack(new CloseCallBack(this, fieldKey));
        for (String org : new String[] {"useorg", "createorg"}) {
            if (entityType().getFields().get(org) instanceof BasedataProp) {
                p.setUseOrgId(model.getDataEntity().getLong(org + "_id"));
                break;
            }
        }
        Control c = controls.get(fieldKey);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, prop, p);
        c.getListeners().stream().filter(l -> l instanceof BeforeF7SelectListener).forEach(l -> ((BeforeF7SelectListener) l).beforeF7Select(e));
        if (e.isCancel()) return null;
        String controller = orEmpty(Meta.get(ref)).getString("controller");
        if (controller != null) {
            BaseDataCustomControllerEvent ce = new BaseDataCustomControllerEvent(this, p);
            ((AbstractBasedataController) create(controller)).buildBaseDataCoreFilter(ce);
            p.getListFilterParameter().getQFilters().addAll(ce.getQfilters());
        }
        showForm(p);
        return (ListView) shownViews.get(shownViews.size() - 1);
    }

    private void f7Closed(String fieldKey, Object data) {
        if (!(data instanceof List) || ((List<?>) data).isEmpty()) return;
        List<Object> pks = ((List<?>) data).stream().map(r -> ((ListSelectedRow) r).getPrimaryKeyValue()).collect(Collectors.toList());
        model.setValue(fieldKey, entityType().getAllFields().get(fieldKey) instanceof MulBasedataProp ? pks : pks.get(0));
    }

    /** Expands a node of a tree control: queryTreeNodeChildren on its TreeNodeQueryListeners. */
    public void expandNode(String treeKey, String nodeId) {
        TreeView t = getControl(treeKey);
        t.expand(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(t, nodeId);
        new ArrayList<>(t.getListeners()).stream().filter(l -> l instanceof TreeNodeQueryListener)
                .forEach(l -> ((TreeNodeQueryListener) l).queryTreeNodeChildren(e));
    }

    /** Checks or unchecks a node of a tree control: treeNodeCheck on its TreeNodeCheckListeners. */
    public void checkNode(String treeKey, String nodeId, boolean checked) {
        TreeView t = getControl(treeKey);
        if (checked) t.getCheckedNodeIds().add(nodeId);
        else t.getCheckedNodeIds().remove(nodeId);
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(t, nodeId, checked);
        new ArrayList<>(t.getListeners()).stream().filter(l -> l instanceof TreeNodeCheckListener)
                .forEach(l -> ((TreeNodeCheckListener) l).treeNodeCheck(e));
    }

    // ---------------------------------------------------------------- read-backs

    public List<String> getTips() { return tips; }

    public List<String> getErrors() { return errors; }

    public List<String> getSuccesses() { return successes; }

    public List<String> getConfirms() { return confirms; }

    public List<FormView> getShownViews() { return shownViews; }

    public Object getReturnData() { return returnData; }

    public boolean isClosed() { return closed; }

    public boolean isEnabled(String key) { return enabled.getOrDefault(key, true); }

    public boolean isVisible(String key) { return visible.getOrDefault(key, true); }

    public List<AbstractFormPlugin> getPlugins() { return plugins; }
}
