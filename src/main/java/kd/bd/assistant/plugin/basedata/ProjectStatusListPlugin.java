/*
 * Customizes the project status list. Statuses with no project kind show the localized "(general)"
 * in the project-kind column, and the permission hyperlink column gets a fixed label. When shown
 * as an F7 picker, that column is hidden and the rows are narrowed to statuses of the caller's
 * project kind plus general ones. The kind comes from the first basedata field found on the parent
 * form that points at bd_projectkind; failing that, it comes from the group of the project in each
 * bd_project field. Clicking the permission link checks two permission items for the current user
 * and opens the bd_projectstatus_perm form for the clicked status in edit or view mode, passing
 * the status id as statusPkValue.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 项目状态列表插件
 *
 */

public class ProjectStatusListPlugin extends AbstractListPlugin {

    /**
     * Field key of the hyperlink column that opens a status's business-bill permission list;
     * packageData, beforeCreateListColumns and billListHyperLinkClick all match on it.
     */
    private static final String STATUS_PERM_BTL = "tblstatusperm";

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        // Only column cells are formatted; other event sources pass through untouched.
        if (packageDataEvent.getSource() instanceof ColumnDesc){
            DynamicObject dObject = packageDataEvent.getRowData();
            DynamicObject projectKind = dObject.getDynamicObject("projectkind");
            // A status without a project kind is a general status, so its kind-name cell shows the
            // localized "(general)" text instead of being blank.
            if (projectKind == null){
                ColumnDesc column = (ColumnDesc) packageDataEvent.getSource();
                if ("projectkind.name".equals(column.getFieldKey())){
                    packageDataEvent.setFormatValue(ResManager
                                    .loadKDString("（通用）","ProjectStatusListPlugin_2","bd-assistant-formplugin"));
                }
            }
            // Every row's cell in the permission column gets the same fixed localized link text,
            // whatever the row holds.
            ColumnDesc column = (ColumnDesc) packageDataEvent.getSource();
            if (STATUS_PERM_BTL.equals(column.getFieldKey())) {
                packageDataEvent.setFormatValue(ResManager
                        .loadKDString("业务单据权限列表",
                                "ProjectStatusListPlugin_3", "bd-assistant-formplugin"));
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        String formId = this.getView().getEntityId();
        // The column is hidden only when the list runs as the F7 picker form bos_listf7; in the
        // normal list it stays visible.
        if ("bos_listf7".equals(formId)) {
            List<IListColumn> listColumns = args.getListColumns();
            for (IListColumn listColumn : listColumns) {
                if (STATUS_PERM_BTL.equals(listColumn.getListFieldKey())) {
                    //隐藏列表超链接列
                    listColumn.setVisible(0);
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String formId = this.getView().getEntityId();

        Object openFromStatus = this.getView().getFormShowParameter()
                .getCustomParam("open_from_status");
        // Filtering applies only to F7 pickers not opened from the nextstatus field of the project
        // status form; that field sets open_from_status, so its picker is left unrestricted by
        // this method.
        if ("bos_listf7".equals(formId) && openFromStatus == null) {
            String parentPageId = this.getView().getFormShowParameter().getParentPageId();
            // Without a parent page there is no form to read a project kind from, so no filter is
            // added.
            if (StringUtils.isBlank(parentPageId)) {
                return;
            }

            IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
            // Metadata is looked up by the parent's entity id; when it is null, or the parent
            // belongs to app bos, no filter is added.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(parentView.getEntityId());
            if (dataEntityType == null) {
                //非单据不需要控制
                return;
            }
            String appId = dataEntityType.getAppId();
            if ("bos".equals(appId)) {
                return;
            } else {
                //获取页面模型中的字段属性信息
                Map<String, IDataEntityProperty> propertyMap =
                        dataEntityType.getAllFields();
                String projectKindId = null;
                String projectId;
                boolean addProjectKindFilter = false;
                // Scans every field of the parent entity for a basedata field whose target is
                // bd_projectkind; the first one found in map iteration order is used.
                for (Map.Entry<String, IDataEntityProperty> propertyEntry : propertyMap.entrySet()) {
                    if (!(propertyEntry.getValue() instanceof BasedataProp)) {
                        continue;
                    }

                    String baseEntityId =
                            ((BasedataProp) propertyEntry.getValue()).getBaseEntityId();
                    if (StringUtils.equals(baseEntityId,
                            "bd_projectkind")) {
                        projectKindId = propertyEntry.getKey();
                        break;
                    }
                }

                if (projectKindId != null) {
                    DynamicObject projectKind =
                            (DynamicObject) parentView.getModel().getValue(projectKindId);
                    if (projectKind != null) {
                        //按项目分类过滤，同时包含通用状态
                        e.getQFilters().add(new QFilter("projectkind", "=", projectKind.getPkValue())
                                .or("projectkind", "=", 0L));
                        // Example: a selected kind with pk 100 gives the condition projectkind =
                        // 100 OR projectkind = 0; if the kind field is empty, nothing is added
                        // here and the fallback below applies.
                        addProjectKindFilter = true;
                    }
                } else {
                    // This path is used only when the parent has no project-kind field. Each field
                    // referring to bd_project is checked, and each one whose project has a group
                    // adds its own filter to the same list.
                    for (Map.Entry<String, IDataEntityProperty> propertyEntry : propertyMap.entrySet()) {
                        if (!(propertyEntry.getValue() instanceof BasedataProp)) {
                            continue;
                        }

                        String baseEntityId =
                                ((BasedataProp) propertyEntry.getValue()).getBaseEntityId();
                        if (StringUtils.equals(baseEntityId,
                                "bd_project")) {
                            projectId = propertyEntry.getKey();
                            if (kd.bos.util.StringUtils.isNotEmpty(projectId)) {
                                DynamicObject project =
                                        (DynamicObject) parentView.getModel().getValue(projectId);
                                if (project != null) {
                                    DynamicObject bdProject =
                                            BusinessDataServiceHelper.loadSingle(project.getPkValue(),"bd_project");
                                    if (bdProject != null) {
                                        DynamicObject group =
                                                bdProject.getDynamicObject("group");
                                        if (group != null) {
                                            //按项目所属分类过滤，同时包含通用状态
                                            e.getQFilters().add(new QFilter("projectkind", "=", group.getPkValue())
                                                    .or("projectkind", "=", 0L));
                                            addProjectKindFilter = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (!addProjectKindFilter){
                    //无法确定项目分类时只显示通用状态
                    e.getQFilters().add(new QFilter("projectkind", "=", 0L));
                }
            }
        }
    }

    /**
     * 列表超链接列的点击事件
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        String fieldName = args.getFieldName();
        BillList list = (BillList)args.getHyperLinkClickEvent().getSource();
        // Primary key of the row currently selected in the list, taken as the row whose link was
        // clicked.
        Object pkValue = list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        // Only the permission column is handled here; clicks on other hyperlink columns keep their
        // default behavior.
        if(STATUS_PERM_BTL.equals(fieldName)){
            // Checks two permission items on bd_projectstatus in app basedata for the current
            // user: the first decides whether anything opens at all, the second whether the form
            // opens editable.
            boolean viewPerm = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
                    "basedata","bd_projectstatus", "4JFHJ5OL3I1O");
            boolean editPerm = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
                    "basedata","bd_projectstatus", "4JFHKU/TETYO");
            if (!viewPerm){
                this.getView().showErrorNotification(ResManager
                        .loadKDString("无项目状态业务单据权限范围查看权限，请向管理员咨询。",
                                "ProjectStatusListPlugin_0", "bd-assistant-formplugin"));
                args.setCancel(true);
                return;
            }
            QFilter proStatusFilter = new QFilter("projectstatus", "=", pkValue);
            // loadSingle returns the permission record linked to this status through
            // projectstatus, or null when none exists yet.
            DynamicObject statusPerm = BusinessDataServiceHelper.loadSingle("bd_projectstatus_perm", new QFilter[]{proStatusFilter});
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("bd_projectstatus_perm");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("statusPkValue", pkValue);
            // With an existing record, the form opens it by pk, in VIEW mode without the second
            // permission and in EDIT mode with it. Without a record, a user holding the second
            // permission gets a new form that ProjectStatusPermEditPlugin fills from
            // statusPkValue; otherwise an error is shown.
            if (statusPerm != null){
                showParameter.setPkId(statusPerm.getPkValue());
                if (!editPerm){
                    showParameter.setStatus(OperationStatus.VIEW);
                }else {
                    showParameter.setStatus(OperationStatus.EDIT);
                }
            }else if (!editPerm){
                this.getView().showErrorNotification(ResManager
                        .loadKDString("此项目状态未设置业务单据权限过滤列表，无法查看。",
                                "ProjectStatusListPlugin_1", "bd-assistant-formplugin"));
                args.setCancel(true);
                return;
            }
            this.getView().showForm(showParameter);
            // Cancels the platform's own hyperlink handling once the form has been opened here.
            args.setCancel(true);
        }
    }
}
