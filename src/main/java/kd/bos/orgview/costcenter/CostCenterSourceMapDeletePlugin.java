/*
 * Deletes cost center source mapping records of bos_costcentersourcemap. A validator blocks the
 * deletion of a mapping when its cost center has records, dated on or after the mapping's
 * effective date, in any of five cost accounting entities. onPreparePropertys loads the fields
 * that the validator and the deletion read. When the transaction begins, each mapping's entry keys
 * are removed from the "macc" application cache, and then all mappings are deleted by id in one
 * call.
 */
package kd.bos.orgview.costcenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class CostCenterSourceMapDeletePlugin extends AbstractOperationServicePlugIn {
    /**
     * 日志记录器
     */
    private static Log logger = LogFactory.getLog(CostCenterSourceMapDeletePlugin.class);
    /**
     * 成本中心追溯映射实体标识
     */
    private static final String ENTITY_COSTCENTERSOURCE_MAP = "bos_costcentersourcemap";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // 获取当前操作数据
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                if (dataEntities == null || dataEntities.length == 0) {
                    return;
                }
                //遍历数据
                for (ExtendedDataEntity data : dataEntities) {
                    // 校验成本中心是否已发生业务
                    this.checkUseData(data);
                }
            }

            /**
             * 校验成本中心是否已发生业务
             *
             * @param data 当前成本中心映射数据
             */
            private void checkUseData(ExtendedDataEntity data) {
                DynamicObject dataEntity = data.getDataEntity();
                // 获取关联的成本中心
                DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
                if (costCenter == null) {
                    return;
                }
                // 生效日期
                Date effectDate = dataEntity.getDate("effectdate");
                // Records dated before the effective date never block; the comparison is
                // inclusive, so a record dated on the effective date itself counts. The planned
                // output bill is filtered on bizdate and the other four entities on bookdate.
                long costCenterId = costCenter.getLong("id");
                // 生效日期 作为校验条件
                // 记账日期不早于生效日期
                QFilter bookDateQFilter = new QFilter("bookdate", ">=", effectDate);
                // 业务日期不早于生效日期
                QFilter bizDateQFilter = new QFilter("bizdate", ">=", effectDate);
                // 筛选条件对应的成本中心等于成本中心ID
                QFilter costCenterQFilter = new QFilter("costcenter", "=", costCenterId);

                // 成本核算对象
                boolean isExistCostObject = QueryServiceHelper.exists("cad_costobject", new QFilter[]{
                        costCenterQFilter,
                        bookDateQFilter
                });
                // 计划产出单
                boolean isExistPlan = QueryServiceHelper.exists("cad_plannedoutputbill", new QFilter[]{
                        costCenterQFilter,
                        bizDateQFilter
                });
                // 实际产出单
                boolean isExistFact = QueryServiceHelper.exists("cad_factnedoutputbill", new QFilter[]{
                        costCenterQFilter,
                        bookDateQFilter
                });
                // 资源耗用
                boolean isExistResource = QueryServiceHelper.exists("sca_resourceuse", new QFilter[]{
                        costCenterQFilter,
                        bookDateQFilter
                });
                // 材料耗用汇总
                boolean isExistMat = QueryServiceHelper.exists("aca_matusecollect", new QFilter[]{
                        costCenterQFilter,
                        bookDateQFilter
                });
                // 有发生业务时
                if (isExistCostObject || isExistPlan || isExistFact || isExistResource || isExistMat) {
                    // All five queries run even after one has found a record, and each mapping
                    // gets at most one message however many entities match.
                    this.addErrorMessage(data, String.format(ResManager.loadKDString(
                            "单据对应的成本中心已发生业务，不允许删除。", "CostCenterSourceMapDeletePlugin_0",
                            "bd-assistant-formplugin")));
                }
            }
        });
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Without these keys the loaded data entities would lack the entry rows read by
        // clearCacheData and the cost center and effective date read by the validator.
        fieldKeys.add("entryentity");
        fieldKeys.add("sourcetype");
        fieldKeys.add("costcenter");
        fieldKeys.add("effectdate");
    }

    /**
     * 批量删除成本中心映射数据
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Cache entries are cleared while the ids are collected, so for each mapping this happens
        // before the single delete call.
        super.beginOperationTransaction(e);
        // 存储要删除的单据主键
        ArrayList<Long> idList = new ArrayList<>();
        // 获取当前操作单据的所有数据
        DynamicObject[] dataEntities = e.getDataEntities();
        // 判空
        if (dataEntities == null) {
            // An empty array leaves idList empty, so no delete call is made.
            return;
        }
        // 遍历当前成本中心映射 数据
        for (DynamicObject dataEntity : dataEntities) {
            // 获取当前单据内码 添加到删除主键集合
            long id = dataEntity.getLong("id");
            // The delete below removes the mappings by these ids in one call.
            idList.add(id);
            // 缓存中清除对应数据
            this.clearCacheData(dataEntity);
        }
        // 若存在需要删除的数据
        if (idList.size() > 0) {
            // 构建过滤对象
            QFilter qFilter = new QFilter("id", "in", idList);
            // 执行删除 成本中心映射数据
            DeleteServiceHelper.delete(ENTITY_COSTCENTERSOURCE_MAP, new QFilter[]{qFilter});
        }
    }

    /**
     * 清空缓存对应数据
     *
     * @param dataEntity 当前成本中心映射数据
     */
    private void clearCacheData(DynamicObject dataEntity) {
        // 获取映射分录
        DynamicObjectCollection entryEntity =
                dataEntity.getDynamicObjectCollection("entryentity");
        // A mapping without an entry collection has nothing to clear.
        if (entryEntity == null) {
            return;
        }
        // 缓存中 每一条
        String cacheKey = "";
        for (DynamicObject entry : entryEntity) {
            try {
                // The cache key is the source data id and source type joined by '@', prefixed with
                // "costcenter:"; data id 7 with source type "A" removes "costcenter:7@A".
                Long sourceDataId = (Long) entry.get("sourcedata.id");
                String sourceType = (String) entry.get("sourcetype");
                cacheKey = sourceDataId + "@" + sourceType;
                // 清空缓存 组合key = sourcedata + sourcetype
                AppCache.get("macc").remove("costcenter:" + cacheKey);
            } catch (Exception ex) {
                // A failure affects only its own entry: it is logged and the loop goes on; if the
                // failure comes before the key is built, the log shows the previous entry's key or
                // an empty string.
                logger.error("cacheKey：{} 清空缓存失败：{}，", cacheKey, ex.getMessage());
            }
        }
    }
}
