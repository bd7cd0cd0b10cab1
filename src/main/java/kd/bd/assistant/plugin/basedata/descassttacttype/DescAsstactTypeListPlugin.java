/*
 * A list plugin for the descriptive dimension entity that scopes its rows by organisation. When
 * the filter panel is built, it picks a default organisation from those the user may access and
 * stores it in the page cache. setFilter, beforeShowBill, beforeDoOperation and afterDoOperation
 * then resolve the working organisation in a set order: the createorg.id control filter first,
 * then the page cache. That value becomes the list filter, the createOrg parameter for new bills,
 * the deleteOrg variable for deletes, and the useorg of the account-association list. The export
 * hooks add disprops to the query and turn it into displayproperty.
 */
package kd.bd.assistant.plugin.basedata.descassttacttype;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 说明性维度列表插件
 */
public class DescAsstactTypeListPlugin extends AbstractListPlugin {

    /**
     * Page cache key for the default organisation, so it is worked out only once per page.
     */
    private static final String DEFORG = "deforg";

    /**
     * 说明性维度 关联科目 权限项
     */
    private static final String PERM_ITEM = "4I3MSOXM6MXC";

    /**
     * Application id passed to every permission call in this class.
     */
    private static final String FI_BD_APP = "fibd";

    /**
     * Entity number of the descriptive dimension, used both for permission checks and to find its
     * control view.
     */
    private static final String BD_DESC_ASSTACTTYPE = "bd_desc_asstacttype";

    /**
     * Used as a view number when looking up org paths, and as the view id when the entity has no
     * control view.
     */
    private static final String VIEW_TYPE = "10";

    /**
     * Only the first call computes the default org. Later calls reuse the cached "deforg". The
     * "org" key is always written, so it holds "0" when no permitted org was found. beforeShowBill
     * treats "0" as no organisation chosen.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        Long deforgId = 0L;
        String deforg = getPageCache().get(DEFORG);
        if (deforg == null) {
            List<List<Object>> col = getAllUseOrg(BD_DESC_ASSTACTTYPE);
            deforg = getDefaultUseOrg(col);
            if (deforg != null) {
                getPageCache().put(DEFORG, deforg);
                deforgId = Long.valueOf(deforg);
            }
        } else {
            deforgId = Long.valueOf(deforg);
        }
        getPageCache().put("org", deforgId.toString());
    }

    /**
     * Returns the id in the first row unless the login organisation is also in the list, in which
     * case that wins. Example: rows [[100,..],[200,..]] with login org 200 gives "200"; with login
     * org 300 it gives "100"; an empty list gives null.
     */
    public static String getDefaultUseOrg(List<List<Object>> col) {
        String defaultUseOrg = null;
        if (!col.isEmpty()) {
            defaultUseOrg = String.valueOf(col.get(0).get(0));
        }

        // 默认为当前登陆组织
        long longinOrg = RequestContext.get().getOrgId();
        for (List<Object> obj : col) {
            if (longinOrg == Long.parseLong(String.valueOf(obj.get(0)))) {
                defaultUseOrg = String.valueOf(longinOrg);
            }
        }

        return defaultUseOrg;
    }

    /**
     * Returns [org id, org name] pairs from bos_org_structure that lie in the entity's control
     * view and are both control units and accounting orgs. When the user has permission on all
     * orgs, the permitted-org filter is left out. A null permission result yields an empty list.
     */
    public List<List<Object>> getAllUseOrg(String entityType) {
        // 当前用户id
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // 应用标识
        String appid = FI_BD_APP;

        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, entityType, "47150e89000000ac");
        List<List<Object>> viewOrgIds = new ArrayList<>();

        if (result == null) {
            return viewOrgIds;
        }

        QFilter idsFilter = new QFilter("org", "in", result.getHasPermOrgs());// 本次处理 有权限的org
        String orgFuncPro = "org.fisaccounting";// 核算组织
        QFilter orgFuncFilter = new QFilter(orgFuncPro, "=", "1");// 是 1、（是）
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
        String view = null;
        if (null == ctrlview) { // 没有管控视图时，使用默认的管理视图
            view = VIEW_TYPE;
        } else {
            view = ctrlview.getString("id");
        }
        //管理视图
        QFilter viewFilter = new QFilter("view.id", "=", Long.valueOf(view));
        //管控单元
        QFilter ctrlUnitFilter = new QFilter("isctrlunit", "=", "1");// 是 1、（是）
        QFilter[] qfilters = null;
        // Keeps the three shared filters and adds the permitted-org filter only when the user
        // lacks permission on all orgs.
        if (result.hasAllOrgPerm()) { // 有全部组织权限时跳过权限过滤
            qfilters = new QFilter[]{viewFilter, ctrlUnitFilter, orgFuncFilter};
        } else {
            qfilters = new QFilter[]{idsFilter, viewFilter, ctrlUnitFilter, orgFuncFilter};
        }
        try (DataSet dt = QueryServiceHelper.queryDataSet("getAllUseOrg", "bos_org_structure",
                "org.id,org.name", qfilters, null)) {
            while (dt.hasNext()) {
                Row row = dt.next();
                List<Object> par = new ArrayList<>(2);
                par.add(row.getLong("org.id"));
                par.add(row.getString("org.name"));
                viewOrgIds.add(par);
            }
        }
        return viewOrgIds;
    }

    /**
     * Picks the organisation in this order: the createorg.id control filter, then the list
     * parameter's single use org, then its use org list, then the cached "org". With none found,
     * only the base filters remain and the method returns early.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //带自定义参数 isCustom 打开时，不走过滤
        Boolean isCustom = (Boolean) getView().getFormShowParameter().getCustomParam("isCustom");
        // A list opened with isCustom set to true keeps only the base filters.
        if (isCustom != null && true == isCustom) {
            return;
        }
        List<Long> useOrgIds = new ArrayList<>(10);
        long useOrgId = 0;
        Optional<String> orgIdRes = getOrg();
        if (orgIdRes.isPresent()) {
            useOrgId = Long.parseLong(orgIdRes.get());
        }
        if (useOrgId != 0) {
            useOrgIds.add(useOrgId);
        } else {
            ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
            Long orgId = parameter.getUseOrgId();
            if (orgId != 0) {
                useOrgIds.add(orgId);
            } else {
                // getUseOrgIds may give null; the check below handles that before the list is
                // used.
                useOrgIds = parameter.getUseOrgIds();
            }
        }

        if (useOrgIds == null || useOrgIds.isEmpty()) {
            String orgId = getPageCache().get("org");
            if (StringUtils.isBlank(orgId)) {
                return;
            } else {
                if (useOrgIds == null) {
                    useOrgIds = new ArrayList<>(1);
                }
                useOrgIds.add(Long.parseLong(orgId));
            }

        }

        List<QFilter> filters = e.getQFilters();
        // The main org filter is cleared so visibility depends only on the control strategy filter
        // added below.
        filters.add(new QFilter("flexid", "=", 101));
        e.setMainOrgQFilter(null);

        // Rows with ctrlstrategy 5 are always shown. Rows with ctrlstrategy 6 are shown only when
        // their create org is one of the chosen orgs or their ancestors. If the lookup returns no
        // ids, no strategy filter is added at all.
        List<Long> orgIds = this.getAllSuperiorOrgIdsOrderByLevel(useOrgIds);
        QFilter allCtrl = new QFilter("ctrlstrategy", "=", "5");
        if (orgIds != null && !orgIds.isEmpty()) {
            QFilter orgFilter = new QFilter("createorg.id", "in", orgIds).and(new QFilter("ctrlstrategy", "=", "6"));
            filters.add(allCtrl.or(orgFilter));
        }
    }

    /**
     * Builds a list of ancestor org ids ordered by level, followed by the input orgs that are not
     * already in it. Example: input [C] where C's path is "A!B!C" gives [idA, idB, C]. If no input
     * org has an ancestor, the result is empty, even though the input was not.
     */
    private List<Long> getAllSuperiorOrgIdsOrderByLevel(List<Long> orgIds) {
        List<Long> ids = new ArrayList<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return ids;
        }
        QFilter viewFilter = new QFilter("view.number", "=", VIEW_TYPE);// view 10：管理
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        Set<String> orgNumbers = new HashSet<>(10);

        try (DataSet ds = QueryServiceHelper.queryDataSet("AsstactTypeListPlugin_query_longnumber", "bos_org_structure", "longnumber", new QFilter[]{viewFilter, orgFilter}, null)) {
            String longNumber = "";
            for (Row row : ds) {
                longNumber = row.getString("longnumber");
                // Longnumber is the org path joined by "!"; paths that start with '!' are skipped.
                // Dropping the last segment keeps only the ancestors, e.g. "A!B!C" adds "A" and "B".
                if (StringUtils.isNotBlank(longNumber) && longNumber.indexOf('!') != 0) {
                    String[] numbers = StringUtils.substringBeforeLast(longNumber, "!").split("!");

                    for (String number : numbers) {
                        orgNumbers.add(number);
                    }
                }
            }
        }
        if (orgNumbers.isEmpty()) {
            return ids;
        } else {
            QFilter numberFilter = new QFilter("org.number", "in", orgNumbers);
            QFilter[] fs = new QFilter[]{viewFilter, numberFilter};

            // Sorting by level puts higher-level ancestors first.
            try (DataSet ds1 = QueryServiceHelper.queryDataSet("AsstactTypeListPlugin_query_orgid", "bos_org_structure", "org", fs, "level")) {
                for (Row row : ds1) {
                    ids.add(row.getLong("org"));
                }
            }
            for (int i = 0; i < orgIds.size(); i++) {
                // Each element is converted to Long through its string form, so contains compares
                // Long to Long.
                Long orgId = Long.valueOf(String.valueOf(orgIds.get(i)));
                if (!ids.contains(orgId)) {
                    ids.add(orgId);
                }
            }

            return ids;
        }
    }

    /**
     * When the cached org is missing or "0", an error is shown and opening the bill is cancelled.
     * createOrg is still set either way, and the control filter value replaces the cached org when
     * present.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billParam = (BillShowParameter) e.getParameter();
        String orgId = getPageCache().get("org");
        if (orgId == null || orgId.equals("0")) {
            getView().showErrorNotification(ResManager.loadKDString("请选择创建组织", "DescAsstactTypeListPlugin_0", "bd-assistant-formplugin"));
            e.setCancel(true);
        }
        Optional<String> orgIdRes = getOrg();
        if (orgIdRes.isPresent()) {
            orgId = orgIdRes.get();
        }
        billParam.setCustomParam("createOrg", orgId);
    }

    /**
     * Returns a value only when the current control filter is on createorg.id and holds at least
     * one value, and then only its first value as text.
     */
    private Optional<String> getOrg() {
        ControlFilters controlFilters = getControlFilters();
        if (controlFilters != null) {
            ControlFilter controlFilter = controlFilters.getCurrentControlFilter();
            if (Objects.nonNull(controlFilter)) {
                String field = controlFilter.getFieldName();
                List<Object> values = controlFilter.getValue();
                if (field.equals("createorg.id") && !CollectionUtils.isEmpty(values)) {
                    return Optional.of(values.get(0).toString());
                }
            }
        }
        return Optional.empty();
    }

    /**
     * For both delete keys, hands the operation a deleteOrg variable: the control filter org if
     * set, otherwise the cached "org", which may be null.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        String orgId = getPageCache().get("org");
        switch (operateKey) {
            case "delete":
            case "delete2":
                Optional<String> orgIdRes = getOrg();
                if (orgIdRes.isPresent()) {
                    orgId = orgIdRes.get();
                }
                operate.getOption().setVariableValue("deleteOrg", orgId);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        super.beforeQueryOfExport(e);
        //导出时额外查询 disprops，用于生成显示属性
        e.setSelectFields(e.getSelectFields() + ",disprops");
    }

    /**
     * Relies on beforeQueryOfExport having added disprops to the selected fields. Only rows whose
     * type has a displayproperty property are rewritten, with the value parsed from the disprops
     * text.
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        for (DynamicObject queryValue : e.getQueryValues()) {
            IDataEntityProperty dp = queryValue.getDynamicObjectType().getProperties().get("displayproperty");
            if (dp != null) {
                FlexProperty property = new FlexProperty();
                FlexProperty.DisplayStyle style = property.new DisplayStyle(queryValue.get("disprops").toString());
                queryValue.set("displayproperty", style.getDisplayProperty().getValue());
            }
        }
    }

    /**
     * After a successful associate_account operation, an organisation must be chosen in the
     * createorg filter. The user must also hold the association permission item on that org; a
     * checkPermission result of 0 means no permission. The association list then opens in a new
     * main tab, receiving the org and a flag saying it came from this list.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        if (operateKey.equals("associate_account") && eventArgs.getOperationResult().isSuccess()) {
            Optional<String> orgIdRes = getOrg();
            if (!orgIdRes.isPresent()) {
                getView().showTipNotification(ResManager.loadKDString("请选择创建组织", "DescAsstactTypeListPlugin_0", "bd-assistant-formplugin"));
                return;
            }
            long orgId = Long.parseLong(orgIdRes.get());
            if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, FI_BD_APP, BD_DESC_ASSTACTTYPE, PERM_ITEM) == 0) {
                getView().showTipNotification(ResManager.loadKDString("无“说明性维度”的“关联科目”权限，请联系管理员。", "DescAsstactTypeListPlugin_1", "bd-assistant-formplugin"));
                return;
            }
            ListShowParameter par = new ListShowParameter();
            par.setBillFormId("bd_associated_account");
            par.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            par.setCustomParam("useorg", orgId);
            par.setCustomParam("fromDescAsstactTypeList", true);
            getView().showForm(par);
        }
    }

    /**
     * Returns the given org when the user has the association permission on all orgs, otherwise
     * the first permitted org, or 0 if there is none. The result is held in ThreadCache under a
     * key built from the page id and user id, so repeat calls within that cache's lifetime skip
     * the permission lookup.
     */
    private long getFirstPermOrg(long orgId) {
        long currUserId = RequestContext.get().getCurrUserId();
        String key = "getHasAssociatedAccountPermOrgs_" + getPageCache().getPageId() + currUserId;
        return (Long) ThreadCache.get(key, () -> {
            long resOrgId = 0;
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), VIEW_TYPE, FI_BD_APP, BD_DESC_ASSTACTTYPE, PERM_ITEM);
            if (hasPermOrgResult.hasAllOrgPerm()) {
                resOrgId = orgId;
            }
            List<Long> allPermOrgIds = hasPermOrgResult.getHasPermOrgs();
            if (resOrgId == 0 && !CollectionUtils.isEmpty(allPermOrgIds)) {
                resOrgId = allPermOrgIds.get(0);
            }
            return resOrgId;
        }, true);
    }
}
