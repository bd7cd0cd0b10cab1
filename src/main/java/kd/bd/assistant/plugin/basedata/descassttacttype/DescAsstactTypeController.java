/*
 * Builds the core filter for picking descriptive assistant types: it limits rows to flex id 101
 * and, when a using org is known, keeps rows that either have control strategy 5 or have strategy
 * 6 and a create org among the using org's superiors and itself. The superiors are found in two
 * queries on the org structure, first reading long numbers and then turning the collected numbers
 * back into org ids ordered by level. When the custom parameter isCustom is true, the method adds
 * nothing.
 */
package kd.bd.assistant.plugin.basedata.descassttacttype;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DescAsstactTypeController extends AbstractBasedataController {
    
    /**
     * 核心过滤条件
     */
    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent baseDataCustomControllerEvent) {
        super.buildBaseDataCoreFilter(baseDataCustomControllerEvent);
        //带自定义参数 isCustom 时不追加过滤
        ListShowParameter listShowParameter = baseDataCustomControllerEvent.getListShowParameter();
        Boolean isCustom = (Boolean) listShowParameter.getCustomParam("isCustom");
        if (isCustom != null && true == isCustom) {
            return;
        }
        
        List<QFilter> qfilters = baseDataCustomControllerEvent.getQfilters();
        // Applied before any org check, so even an empty org list still narrows rows to this flex
        // id.
        qfilters.add(new QFilter("flexid", "=", 101));
        //控制策略
        List<Long> useOrgIds = new ArrayList<Long>(10);
        // A single using org takes priority; the list of using orgs is read only when it is 0.
        Long useOrgId = listShowParameter.getUseOrgId();
        if (useOrgId != 0L) {
            useOrgIds.add(useOrgId);
        } else {
            useOrgIds = listShowParameter.getUseOrgIds();
        }
        //若组织为空则控制策略暂无过滤逻辑
        if (useOrgIds == null || useOrgIds.isEmpty()) {
            return;
        }
        // The list is replaced by the superiors plus the original orgs; it comes back empty if no
        // superior numbers were found, and then the strategy filter below is skipped.
        useOrgIds = getAllSuperiorOrgIdsOrderByLevel(useOrgIds);
        //控制策略为“5”的数据不按组织过滤
        QFilter allCtrl = new QFilter("ctrlstrategy", "=", "5");
        if (useOrgIds != null && !useOrgIds.isEmpty()) {
            // Strategy 6 rows must have a create org in the list; OR-ing with allCtrl lets
            // strategy 5 rows through regardless of org.
            QFilter orgFilter = new QFilter("createorg.id", "in", useOrgIds)
                    .and(new QFilter("ctrlstrategy", "=", "6"));
            qfilters.add(allCtrl
                    .or(orgFilter));
        }
    }
    
    /**
     * 查询组织的所有上级组织ID（按级次排序），并追加组织本身
     *
     * @param orgIds
     * @return
     */
    private List<Long> getAllSuperiorOrgIdsOrderByLevel(List<Long> orgIds) {
        List<Long> ids = new ArrayList<Long>();
        if (orgIds == null || orgIds.isEmpty()) {
            //无组织
            return ids;
        } else {
            // The same view filter is reused in both queries so numbers and ids come from one
            // structure view.
            QFilter viewFilter = new QFilter("view.number", "=", "10");
            QFilter orgFilter = new QFilter("org", "in", orgIds);
            Set<String> orgNumbers = new HashSet<String>(10);
            try (DataSet ds = QueryServiceHelper.queryDataSet("DescAsstactTypeController_query_longnumber",
                    "bos_org_structure", "longnumber",
                    new QFilter[] {viewFilter, orgFilter}, null)) {
                String longNumber = "";
                for (Row row : ds) {
                    longNumber = row.getString("longnumber");
                    // Skips blank long numbers and those starting with the separator.
                    if (StringUtils.isNotBlank(longNumber) && longNumber.indexOf('!') != 0) {
                        //去掉最后一级（组织自身）
                        longNumber = StringUtils.substringBeforeLast(longNumber, "!");
                        String[] reports = longNumber.split("!");
                        for (String number : reports) {
                            orgNumbers.add(number);
                        }
                    }
                }
            }
            // An empty set means no superior numbers, so an empty list is returned without the
            // input orgs.
            if (orgNumbers.isEmpty()) {
                return ids;
            }
            QFilter numberFilter = new QFilter("org.number", "in", orgNumbers);
            try (DataSet ds1 = QueryServiceHelper.queryDataSet("DescAsstactTypeController_query_orgid",
                    "bos_org_structure", "org",
                    new QFilter[] {viewFilter, numberFilter}, "level")) {
                for (Row r : ds1) {
                    ids.add(r.getLong("org"));
                }
            }
            for (int i = 0; i < orgIds.size(); i++) {
                // Converting through a string yields a Long even if the list holds another numeric
                // type at runtime.
                Long orgId = Long.valueOf(String.valueOf(orgIds.get(i)));
                if (!ids.contains(orgId)) {
                    ids.add(orgId);
                }
            }
            return ids;
        }
    }
}
