/*
 * Edits an expense item: numbering tied to a parent item, an icon picker, and an entry listing
 * every enabled bill type with a "setrelate" flag marking the ones related to this item. After
 * binding, the entry is rebuilt from the enabled bill types and its flags are set from the stored
 * relations of the item, its copy source or its parent; the same rebuild runs when the bill type
 * list tab closes. Changing the number finds the parent from the text before the last dot and
 * aligns parent and control strategy, while picking a parent prefills the number. After a save,
 * the saved items' relations are deleted and recreated from the flagged rows.
 */
package kd.bd.assistant.plugin.er.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bd.assistant.plugin.util.ExpenseItemUtils;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 编辑
 */
public class ExpenseItemEdit extends AbstractBasePlugIn {

    private static final Log log = LogFactory.getLog(ExpenseItemEdit.class);


    @Override
    public void initialize() {
        super.initialize();
        // The icon button is registered here and "editbilltype" in registerListener; both clicks
        // end up in click below.
        this.addItemClickListeners("tbmain");
        this.addClickListeners("expenseitemicon");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("editbilltype");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();

        String key = source.getKey();
        // Parameters for ExpenseItemUtils.showPage; with needCallBack set, closedCallBack receives
        // the chosen icon under the action id "er_expenseitempic", the same string used as formId
        // here.
        Map<String, Object> paramMap = new HashMap<>();
        switch (key) {
            case "expenseitemicon": {
                // 费用项目图标
                paramMap.put("formId", "er_expenseitempic");
                paramMap.put("formName", ResManager.loadKDString("费用项目图标", "ExpenseItemEdit_0", "bd-assistant-formplugin"));
                paramMap.put("showType", ShowType.Modal);
                paramMap.put("needCallBack", Boolean.TRUE);
                paramMap.put("formType", "7");
                ExpenseItemUtils.showPage(paramMap, this);
                break;
            }
            case "editbilltype": {
                openEditBillType();
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void afterBindData(EventObject e) {

        // 生成默认编码格式
        DynamicObject parent = (DynamicObject) getModel().getValue("parent");
        String number = (String) getModel().getValue("number");
        if (parent != null && StringUtils.isBlank(number)) {
            getModel().setValue("number", parent.get("number") + ".");
        }

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            // 是否为无作用组织引入的数据
            Boolean isPersonalizeData = (Boolean) customParams.get("isPersonalizeData");
            // Only an explicit TRUE in isPersonalizeData locks the bill type entry; a missing
            // value leaves it editable.
            if (isPersonalizeData != null && isPersonalizeData) {
                this.getView().setEnable(Boolean.FALSE, "billtypeentry");
            }
        }
        // initBillTypes must come first because initBillTypeRelate flags the rows it creates.
        initBillTypes();
        initBillTypeRelate();
    }

    private void initBillTypes() {
        // Every enabled bill type becomes one row holding its id and app id; the entry is cleared
        // first so repeated calls, such as from closedCallBack, do not duplicate rows.
        DynamicObject[] billTypes = BusinessDataServiceHelper.load("er_billtype", "id,bizappid.id",
                (new QFilter("enable", "=", true)).toArray());
        this.getModel().deleteEntryData("billtypeentry");
        for (DynamicObject billType : billTypes) {
            int rowIndex = this.getModel().createNewEntryRow("billtypeentry");
            this.getModel().setValue("billtype", billType.getPkValue(), rowIndex);
            this.getModel().setValue("bizappid", billType.get("bizappid.id"), rowIndex);
        }
        EntryGrid entry = this.getControl("billtypeentry");
        // Returns the grid to its first page after the rows were rebuilt.
        entry.setPageIndex(1);
    }

    private void initBillTypeRelate() {
        DynamicObject parent = (DynamicObject) getModel().getValue("parent");
        // A pk of 0 marks an unsaved item: a copy takes the relations of the source item's pkId,
        // otherwise those of the parent, and with no parent nothing is flagged.
        Object pkValue = getModel().getDataEntity().getPkValue();
        if (Long.valueOf(0L).equals(pkValue)) {
            if (copyData(this.getView())) {
                BaseShowParameter formShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
                pkValue = formShowParameter.getPkId();
            } else {
                if (parent == null) {
                    return;
                }
                pkValue = parent.getPkValue();
            }
        }

        // Also stops when the copy source id is itself 0, since there would be no relations to
        // load.
        if (Long.valueOf(0L).equals(pkValue)) {
            return;
        }

        // Relation records of er_expenseitembill link an expense item to a bill type; only the
        // bill type id is needed here.
        DynamicObject[] relation = BusinessDataServiceHelper.load(
                "er_expenseitembill", "billtype.id",
                new QFilter[]{new QFilter("expenseitem.id", "in", pkValue)});
        OperationStatus billStatus = this.getView().getFormShowParameter().getStatus();
        // A new item goes on to the parent's bill types below even when its source has none.
        if (relation.length == 0 && !OperationStatus.ADDNEW.equals(billStatus)) {
            return;
        }
        // Records with no bill type are skipped, so the set holds only bill type ids.
        Set<Object> billTypeSet = Stream.of(relation)
                .filter(e -> e != null && e.getDynamicObject("billtype") != null)
                .map(v -> v.getDynamicObject("billtype").getPkValue())
                .collect(Collectors.toSet());
        if (billStatus != null) {
            //父级费用项上的单据类型/可编辑/新增
            if (OperationStatus.ADDNEW.equals(billStatus)) {
                if (billTypeSet.isEmpty()){
                    billTypeSet = ExpenseItemUtils.getParentExpenseItemType(pkValue);
                }
            }
        }
        int entryRowCount = this.getModel().getEntryRowCount("billtypeentry");
        // Flags each row whose bill type id is in the set; the other rows are left untouched.
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject billType = ((DynamicObject) this.getModel().getValue("billtype", i));
            if (billTypeSet.contains(billType.getPkValue())) {
                this.getModel().setValue("setrelate", Boolean.TRUE, i);
            }
        }
        this.getView().updateView("billtypeentry");
    }

    /**
     * True only when the custom parameter "iscopy" is Boolean TRUE; a missing or string value
     * counts as false.
     */
    private boolean copyData(IFormView view) {
        BaseShowParameter formShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        Object iscopy = formShowParameter.getCustomParam("iscopy");
        return Boolean.TRUE.equals(iscopy);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = getModel();
        String propName = e.getProperty().getName();
        // Only the first change in the set is read, so the old value is that of the first changed
        // row.
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        if ("number".equalsIgnoreCase(propName)) {
            whenNumberChanged(model, oldValue);
        } else if (StringUtils.equals("parent", propName)) {
            if (newValue != null) {
                DynamicObject parentExpenseItemDO = (DynamicObject) newValue;
                // The prefill is written inside beginInit/endInit so it counts as initialization
                // rather than a user edit, and updateView then pushes it to the screen; a cleared
                // parent leaves the number as it is.
                model.beginInit();
                getModel().setValue("number", parentExpenseItemDO.get("number") + ".");
                model.endInit();
                this.getView().updateView("number");
            }
        }
    }

    /**
     * 编码改变
     *
     * @param model    model
     * @param oldValue oldValue
     */
    private void whenNumberChanged(IDataModel model, Object oldValue) {
        String number = (String) model.getValue("number");
        if (StringUtils.isBlank(number)) {
            getView().showErrorNotification(ResManager.loadKDString("编码不能为空", "ExpenseItemEdit_1", "bd-assistant-formplugin"));
            return;
        }
        // -1 means leave the parent unchanged; null means the number has no dot and the item
        // becomes top level; any other value is the found parent's id.
        Long parentId = -1L;
        if (!number.contains(".")) {
            parentId = null;
        } else {
            // For "01.02.03" the parent number is "01.02".
            String parentNumber = number.substring(0, number.lastIndexOf('.'));

            DynamicObject[] expenseItemDOs = BusinessDataServiceHelper.load("er_expenseitemedit",
                    "id", new QFilter[]{QFilter.of("number=?", parentNumber)});
            // With no such parent the number is reverted: the old number is restored if it has no
            // dot or its own parent still exists, otherwise the number is cleared; parentId stays
            // -1, so the parent field is not touched.
            if (expenseItemDOs == null || expenseItemDOs.length < 1) {
                String oldNumber = (String) oldValue;
                if (oldNumber != null && oldNumber.contains(".")) {
                    String oldParentNumber = oldNumber.substring(0, oldNumber.lastIndexOf('.'));

                    boolean exists = QueryServiceHelper.exists("er_expenseitemedit",
                            new QFilter[]{QFilter.of("number=?", oldParentNumber)});
                    if (!exists) {
                        oldNumber = null;
                    }
                }

                model.beginInit();
                model.setValue("number", oldNumber);
                model.endInit();
                this.getView().updateView("number");
                getView().showErrorNotification(ResManager.loadKDString("父节点不存在，请重新设置。", "ExpenseItemEdit_2", "bd-assistant-formplugin"));
            } else if (expenseItemDOs.length == 1) {
                log.info("有一个父节点为:" + SerializationUtils.toJsonString(expenseItemDOs[0]));
                parentId = (Long) expenseItemDOs[0].getPkValue();
            } else {
                // With several matches only a log entry is written and parentId stays -1, leaving
                // the parent as it was.
                log.error("有多个父节点:" + SerializationUtils.toJsonString(expenseItemDOs));
            }
        }

        if (!Long.valueOf(-1L).equals(parentId)) {
            model.beginInit();
            model.setValue("parent", parentId);
            model.endInit();
            this.getView().updateView("parent");

            // A found parent also copies its control strategy onto this item; a top-level item
            // keeps its current strategy.
            if (parentId != null) {
                // 控制策略 改为 和父节点一致
                DynamicObject expenseItem = QueryServiceHelper.queryOne("er_expenseitemedit",
                        "ctrlstrategy", new QFilter[]{QFilter.of("id=?", parentId)});
                model.beginInit();
                model.setValue("ctrlstrategy", expenseItem.get("ctrlstrategy"));
                model.endInit();
                this.getView().updateView("ctrlstrategy");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("er_expenseitempic".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            IDataModel model = getModel();
            // A null return, as when the picker is closed without a choice, leaves the current
            // icon.
            String iconField = (String) closedCallBackEvent.getReturnData();
            if (iconField != null) {
                model.setValue("expenseitemicon", iconField);
            }
        }
        // Closing the bill type list rebuilds the entry so added or disabled bill types show up;
        // flag changes not yet saved are lost, since the rows are recreated.
        if ("er_billtype".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            initBillTypes();
            initBillTypeRelate();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {

        IDataModel model = getModel();
        // 如果费用项目图标为空时，则设置默认图标
        String iconUrl = (String) model.getValue("expenseitemicon");
        super.beforeDoOperation(beforeDoOperationEventArgs);
        // 点击保存并新增和保存按键
        if (beforeDoOperationEventArgs.getSource() instanceof Save) {
            // 操作标识
            String operationKey = ((Save) beforeDoOperationEventArgs.getSource()).getOperateKey();
            if (operationKey.equals("submitandnew") || operationKey.equals("save")) {
                if (StringUtils.isBlank(iconUrl)) {
                    model.setValue("expenseitemicon", "/icons/mobile/shortcut_entrance/icon_more_80_80.png,#fffff");
                }
            }
            // The level is set for every Save-type operation: the parent's level plus one, e.g. 2
            // gives 3, or 1 for a top-level item.
            DynamicObject value = (DynamicObject) this.getModel().getValue("parent");
            if (value != null) {
                this.getModel().setValue("level", value.getInt("level") + 1);
            } else {
                this.getModel().setValue("level", "1");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(operateKey)) {
            // Every saved id is linked to every flagged bill type; old relations are deleted
            // first, so the stored set matches the entry exactly.
            List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();

            List<Object> billTypePks = new ArrayList<>();
            DynamicObjectCollection billTypes = this.getModel().getEntryEntity("billtypeentry");
            billTypes.forEach((billtype) -> {
                if (billtype.getBoolean("setrelate")) {
                    billTypePks.add(billtype.getDynamicObject("billtype").getPkValue());
                }
            });

            ExpenseItemUtils.deleteRelation4ExpenseItem(successPkIds.toArray());
            ExpenseItemUtils.saveRelation(successPkIds.toArray(), billTypePks.toArray());
            this.getView().updateView();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    private void openEditBillType() {
        // Opens the bill type list in a new main tab; its close callback id "er_billtype" makes
        // closedCallBack rebuild the entry.
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId("er_billtype");
        formShowParameter.setFormId("bos_list");
        formShowParameter.setLookUp(false);
        formShowParameter.setListFilterParameter(null);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setCaption(ResManager.loadKDString("费用单据类型", "ExpenseItemEdit_3", "bd-assistant-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_billtype"));
        formShowParameter.setShowTitle(true);
        this.getView().showForm(formShowParameter);
    }
}
