/*
 * Drives the list of partner financial institutions. City filters and city pickers are limited to
 * level-2 records, and rows are sorted by number, then name. Toolbar operations open either a bank
 * picker or the bank category settings list. On the first bind outside lookup mode, it counts
 * enabled records of finorgtype type "0" that have no bank category, records in the page cache
 * that the check ran, and offers a Yes/No prompt whose Yes narrows the list to those records.
 * Refresh clears that cache key, so the check can run again on the next bind. Bank pickers report
 * back through the KEY_RESIN close callback, which either hands the picked data to a parent lookup
 * or reloads the list.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.CodeRuleServiceHelper;

/**
 * 合作金融机构信息列表插件
 *
 */
public class FinOrgInfoListPlugin extends StandardTreeListPlugin {

    public static final String TBL_SETCATE = "tblsetcate";
    public static final String TBL_FINTYPE = "tblfinorgtype";
    public static final String TBL_RESIN_BANK = "tblresin";

    /**
     * Action id for the close callback of the bank picker opened by showResInDialog;
     * closedCallBack reacts only to this id.
     */
    public static final String KEY_RESIN = "KEY_RESIN";

    //是否已经过滤未维护银行类别的数据，只在第一次打开会过滤
    public static final String KEY_BANKCATE = "KEY_BANKCATE";

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);

        CommonFilterColumn filterCol = (CommonFilterColumn)args.getSource();
        // Only the city filter column gets the extra condition, and only when its field name is
        // exactly "city.number"; other columns keep the platform's filters unchanged.
        if ("city.number".equals(filterCol.getFieldName())) {
            args.getQFilters().add(getCityFilter());
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        // The F7 picker opened from the filter container for the city field gets the same level-2
        // condition, so the picker and the column filter offer the same set of cities.
        if ("city.id".equals(fieldName)) {
            args.getQfilters().add(getCityFilter());
        }
    };

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        //按编码、名称排序
        BillList billList = this.getControl("billlistap");
        // Yields the string "number, name": number decides the order and name only breaks ties
        // between equal numbers.
        String orderBy = String.format("%s, %s", "number", "name");
        billList.setOrderBy(orderBy);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String itemKey = evt.getItemKey();
        if (StringUtils.equals("tblrefresh", itemKey)) {
            //刷新的话要判断是否进行银行类别的过滤
            getPageCache().remove(KEY_BANKCATE);
        }
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                return super.getData(start, limit);
            }
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String opKey = afterDoOperationEventArgs.getOperateKey();
        // Batch import needs a coding rule for bd_finorginfo, checked against a newly created,
        // empty bd_finorginfo object; without a rule only a tip is shown and no picker opens.
        if (StringUtils.equals(opKey, "batchresin")) {
            ORM orm = ORM.create();
            DynamicObject finOrgInfo = orm.newDynamicObject("bd_finorginfo");
            boolean exist = CodeRuleServiceHelper.isExist("bd_finorginfo",
                    finOrgInfo, null);
            if (!exist) {
                getView().showTipNotification(ResManager.loadKDString("请先设置编码规则。", "FinOrgInfoListPlugin_0", "bd-assistant-formplugin"));
            } else {
                showResInDialog(true);
            }
        } else if (StringUtils.equals(opKey, "singleresin")) {
            showResInDialog(false);
        } else if (StringUtils.equals(opKey, "showbankcate")) {
            ListShowParameter showPara = new ListShowParameter();
            showPara.setBillFormId("bd_bankcgsetting");
            showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showPara);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String isFilterBankCate = getPageCache().get(KEY_BANKCATE);
        ListShowParameter sp = (ListShowParameter)getView().getFormShowParameter();
        // The check runs once per page cache lifetime and never when the list is opened as a
        // lookup picker. The empty marker is stored before counting, so declining the prompt does
        // not bring it back on later binds.
        if (isFilterBankCate == null && !sp.isLookUp()) {
            getPageCache().put(KEY_BANKCATE, "");
            ORM orm = ORM.create();
            // Example: if 3 records match getNonBankCateFilter, the prompt shows 3 in place of %d;
            // if the count is 0, no prompt appears at all.
            int count = orm.count("bd_finorginfo", "bd_finorginfo", new QFilter[]{getNonBankCateFilter()});
            if (count > 0) {
                getView().showConfirm(
                        String.format(ResManager.loadKDString("%d条合作金融机构没有维护“银行类别”，会影响数据过滤和统计，" +
                                        "立刻进行维护？", "FinOrgInfoListPlugin_1", "bos-bd-formplugin"), count), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(KEY_BANKCATE, this));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        String callBackId = event.getCallBackId();
        // Only a Yes on the prompt raised by afterBindData acts; No, or any other callback id,
        // leaves the list as it is.
        if (StringUtils.equals(KEY_BANKCATE, callBackId)
                && event.getResult().equals(MessageBoxResult.Yes)) {
            BillList list = this.getControl("billlistap");
            // Replaces the list filter with the missing-category condition, so the user sees
            // exactly the records that were counted, then reloads the list.
            list.setFilter(getNonBankCateFilter());
            list.refresh();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    private QFilter getCityFilter() {
        // Matches records whose level field equals 2; both city filter paths share this condition.
        return new QFilter("level", "=", 2);
    }

    private QFilter getNonBankCateFilter() {
        // A bank_cate id of 0 is taken here as no category set; it is ANDed with finorgtype.type
        // equal to the string "0" and enable being true, and the same filter feeds both the count
        // and the narrowed list.
        return new QFilter("bank_cate", "=", 0L)
                .and(new QFilter("finorgtype.type", "=", "0"))
                .and(new QFilter("enable", "=", true));
    }

    private void showResInDialog(boolean isMultiSelect) {
        //将所有的金融机构列出来
        ListShowParameter showPara = ShowFormHelper.createShowListForm("bd_bebank", isMultiSelect);
        showPara.setCloseCallBack(new CloseCallBack(this, KEY_RESIN));
        StyleCss css = new StyleCss();
        css.setWidth("1440px");
        css.setHeight("650px");

        showPara.getOpenStyle().setInlineStyleCss(css);
        showPara.setCustomParam("resin", true);
        getView().showForm(showPara);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, KEY_RESIN)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Closing the picker without returning data does nothing.
            if (returnData != null) {
                ListShowParameter sp = (ListShowParameter)getView().getFormShowParameter();
                // In lookup mode this list was itself opened as a picker, so the returned data is
                // passed straight to its parent and this view closes; otherwise the refresh
                // operation reloads the list.
                if (sp.isLookUp()) {
                    getView().returnDataToParent(returnData);
                    getView().close();
                } else {
                    getView().invokeOperation("refresh");
                }
            }
        }
    }
}
