/*
 * Guards and records the source links of cost centers. On save, a validator acts only on batches
 * whose first entity has add type "execl". For each such cost center it fills each entry row's
 * source type from that row's import key. It requires a parent unless the id is 100000, and it
 * rejects a source type and data pair that another cost center already holds, either in the trace
 * table or earlier in the same batch. After the operation's transaction, each saved cost center's
 * rows in bos_costcentersource are deleted by cost center id and saved again from its entry rows,
 * skipping empty and repeated pairs.
 */
package kd.bos.orgview.costcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CostCenterSavePlugin extends AbstractOperationServicePlugIn {
    /**
     * 日志记录器。
     */
    private static Log logger = LogFactory.getLog(CostCenterSavePlugin.class);

    /**
     * 来源
     */
    public static final String SOURCE = "source";

    /**
     * 来源追溯表
     */
    public static final String BOS_COSTCENTER_SOURCE = "bos_costcentersource";

    /**
     * 来源数据-分录属性标识
     */
    public static final String DATA = "data";

    /**
     * 来源类型 - 基础字段
     */
    public static final String SOURCE_TYPE = "sourcetype";

    /**
     * 来源类型 - 引用动态对象
     */
    public static final String SOURCE_TYPE_OBJ = "sourcetypeobj";

    /**
     * 成本中心 - 基础字段
     */
    public static final String COSTCENTER = "costcenter";

    /**
     * 新增方式
     */
    public static final String ADD_TYPE = "addtype";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The helper methods of this validator keep no fields; validate builds the lookup maps
        // once and passes them to each per-entity check.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // 获取数据
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // An empty or missing batch adds no messages.
                if (dataEntities == null || dataEntities.length == 0) {
                    return;
                }
                // 使用了成本中心编码
                Set<String> costCenterNumSet = this.getCostCenterNumSet(dataEntities);
                // 使用系统中已存在的来源数据
                Map<String, DynamicObject> costCenterSourceMap = this.getCostCenterSource(costCenterNumSet);
                // 缓存已使用的数据
                Map<String, Set<String>> cacheDataIdMap = new HashMap<>(16);
                // execl导入的数据 需要获取动态对象
                String addType = dataEntities[0].getDataEntity().getString(ADD_TYPE);
                // The add type of the first entity decides for the whole batch; when it is not
                // "execl", this validator adds no message for any entity.
                if ("execl".equals(addType)) {
                    // 获取来源类型对象
                    Map<String, DynamicObject> srcTypeMap = this.getSrcTypesMap();
                    // The order per entity is fixed. The source type must be filled from the
                    // import key before the duplicate check, because that check skips rows
                    // without a source type.
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        this.addSrcType(dataEntity, srcTypeMap);
                        this.checkIsPreData(dataEntity);
                        // cacheDataIdMap lives across loop iterations, so each entity is compared
                        // with the pairs cached by earlier entities only; when two entities share
                        // a pair, the message goes on the later one.
                        this.checkUsedData(dataEntity, costCenterSourceMap, cacheDataIdMap);
                    }
                }
            }

            /**
             * 获取来源类型对象
             *
             * @return Map<String, DynamicObject>
             */
            private Map<String, DynamicObject> getSrcTypesMap() {
                // 加载构建数据
                DynamicObject[] srcTypes = BusinessDataServiceHelper.load("bos_costcentersourcetype",
                        "id, number, name, bizobject", null);
                // Keyed by the number of the type's business object, which is what an imported row
                // carries in sourcetypeobj; types without a business object cannot be matched, and
                // two types with the same object number leave the one loaded last.
                Map<String, DynamicObject> srcTypeMap = new HashMap<>(16);
                for (int i = 0; i < srcTypes.length; i++) {
                    if (srcTypes[i].getDynamicObject("bizobject") != null) {
                        srcTypeMap.put(srcTypes[i].getDynamicObject("bizobject").getString("number"), srcTypes[i]);
                    }
                }
                return srcTypeMap;
            }

            /**
             * execl导入的 添加来源类型对象
             *
             * @param dataEntity 成本中心数据包
             * @param srcTypeMap 来源对象集合
             */
            private void addSrcType(ExtendedDataEntity dataEntity, Map<String, DynamicObject> srcTypeMap) {
                DynamicObject costCenter = dataEntity.getDataEntity();
                // A row whose import key is empty is skipped and keeps its source type unset. A key
                // with no matching type sets the field to null.
                for (DynamicObject row : costCenter.getDynamicObjectCollection("entryentity")) {
                    String sourceTypeObj = row.getString(SOURCE_TYPE_OBJ);
                    if (StringUtils.isEmpty(sourceTypeObj)) {
                        continue;
                    }
                    // The looked-up type becomes the row's source type reference, which
                    // checkUsedData and endOperationTransaction read afterwards.
                    row.set(SOURCE_TYPE, srcTypeMap.get(sourceTypeObj));
                }
            }

            /**
             * 验证数据是否重复
             *
             * @param dataEntity 成本中心数据包
             */
            private void checkUsedData(ExtendedDataEntity dataEntity, Map<String, DynamicObject> costCenterSourceMap,
                                       Map<String, Set<String>> cacheDataIdMap) {
                DynamicObject costCenter = dataEntity.getDataEntity();
                // The batch cache is keyed by cost center number, so an entity without a number is
                // neither checked nor cached.
                if (StringUtils.isEmpty(costCenter.getString("number"))) {
                    return;
                }
                // A row with no data or no source type is skipped. A reported conflict ends the
                // check of this entity; later rows are neither examined nor cached.
                for (DynamicObject row : costCenter.getDynamicObjectCollection("entryentity")) {
                    DynamicObject data = row.getDynamicObject(DATA);
                    if (data == null) {
                        continue;
                    }
                    DynamicObject sourceTypeObj = row.getDynamicObject(SOURCE_TYPE);
                    if (sourceTypeObj == null) {
                        continue;
                    }
                    // The key joins source type id and data id with '@', the same format
                    // getCostCenterSource uses, so lookups line up; for example type id 5 with
                    // data id 7 gives "5@7".
                    String dataId = data.getString("id");
                    // 来源类型 + 来源数据
                    String rowDataKey = sourceTypeObj.getString("id") + '@' + dataId;
                    // 数据有重复
                    DynamicObject sysCostCenter = costCenterSourceMap.get(rowDataKey);
                    if (sysCostCenter != null) {
                        // A stored pair only conflicts when it belongs to a different cost center
                        // id, so a cost center saved again with its own links passes.
                        if (costCenter.getLong("id") != sysCostCenter.getLong("costCenterId")) {
                            this.addMessage(dataEntity, String.format(
                                    ResManager.loadKDString("所选的来源数据已经被成本中心“%s” 引用，请重新选择。",
                                            "CostCenterSavePlugin_0", "bd-assistant-formplugin"),
                                    sysCostCenter.getString("costCenterNum")));
                            return;
                        }
                    }
                    // 遍历缓存操作数据集合
                    for (Map.Entry<String, Set<String>> cacheDataIdEntry : cacheDataIdMap.entrySet()) {
                        // 跳过自己
                        if (costCenter.getString("number").equals(cacheDataIdEntry.getKey())) {
                            continue;
                        }
                        // Cache entries under this entity's own number were skipped above, so two
                        // entities in one batch that share a number are never reported against
                        // each other.
                        if (cacheDataIdEntry.getValue().contains(rowDataKey)) {
                            this.addMessage(dataEntity, String.format(ResManager.loadKDString("所选的来源数据已经被成本中心“%s” 引用，请重新选择。",
                                    "CostCenterSavePlugin_0", "bd-assistant-formplugin"), cacheDataIdEntry.getKey()));
                            return;
                        }
                    }
                    // A pair is cached only after it passes both checks, so later entities are
                    // compared against accepted pairs.
                    cacheDataIdMap.computeIfAbsent(costCenter.getString("number"),
                            s -> new HashSet<>()).add(rowDataKey);
                }
            }

            /**
             * 获取系统中已存在的来源数据
             *
             * @param costCenterNumSet 操作数据 集合
             * @return Map<String, DynamicObject>
             */
            private Map<String, DynamicObject> getCostCenterSource(Set<String> costCenterNumSet) {
                String fields = "costcenter.number AS costCenterNum,costcenter.id AS costCenterId" +
                        ",sourcetype.id AS sourceTypeId,data AS dataId";

                // With a null filter the query reads every trace row in the table; when several
                // rows share a key, the one read last stays in the map.
                DynamicObjectCollection costCenterSources = QueryServiceHelper.query(BOS_COSTCENTER_SOURCE,
                        fields, null);
                Map<String, DynamicObject> costCenterSourceMap = new HashMap<>(16);
                costCenterSources.forEach(costCenterSource -> {
                    costCenterSourceMap.put(costCenterSource.getString("sourceTypeId") + '@' +
                            costCenterSource.getString("dataId"), costCenterSource);
                });
                return costCenterSourceMap;
            }

            private Set<String> getCostCenterNumSet(ExtendedDataEntity[] dataEntities) {
                Set<String> costCenterNumSet = new HashSet<>(16);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject costCenter = dataEntity.getDataEntity();
                    // Each entity's number is added as read, so repeated numbers collapse into one
                    // element.
                    costCenterNumSet.add(costCenter.getString("number"));
                }
                return costCenterNumSet;
            }

            /**
             * 检验是否为非根节点数据 上级属性 必填
             *
             * @param dataEntity 成本中心数据包
             */
            private void checkIsPreData(ExtendedDataEntity dataEntity) {
                DynamicObject costCenter = dataEntity.getDataEntity();
                long costCenterId = costCenter.getLong("id");
                // Only the record with id 100000 may lack a parent; the message is added but the
                // duplicate check still runs for this entity.
                DynamicObject parent = costCenter.getDynamicObject("parent");
                // 判断是非根节点 并且 上级数据为空
                if (costCenterId != 100000L && parent == null) {
                    this.addMessage(dataEntity, ResManager.loadKDString("非根节点数据，上级为必录项。",
                            "CostCenterSavePlugin_1", "bd-assistant-formplugin"));
                }
            }
        });
    }

    /**
     * Deleting before inserting means entry rows removed from a cost center also lose their trace
     * rows, and a cost center saved again does not collect duplicate trace rows.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 判空
        if (e.getDataEntities() == null || e.getDataEntities().length <= 0) {
            return;
        }
        List<String> dataIds = null;
        // 遍历成本中心
        for (DynamicObject dataEntity : e.getDataEntities()) {
            try {
                // The primary key must be a Long here, since the cast unboxes it to the long used
                // in the filter and in each new trace row.
                long costcenterID = (Long) dataEntity.getPkValue();
                // 根据成本中心主键 删除追溯表数据
                DeleteServiceHelper.delete(BOS_COSTCENTER_SOURCE, new QFilter[]{
                        new QFilter(COSTCENTER, "=", costcenterID),
                });
                // 获取来源明细
                DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("entryentity");
                // 判空
                if (col == null || col.isEmpty()) {
                    // The old trace rows are already deleted at this point, so a cost center saved
                    // with no entry rows ends up with none.
                    continue;
                }
                // 追溯表数据集合
                int count = col.size();
                List<DynamicObject> array = new ArrayList<>(count);
                // 过滤重复数据 初始集合
                dataIds = new ArrayList<>(col.size());
                // 序号
                int seq = 1;
                // dataIds is created again for each cost center, so repeated pairs are only
                // dropped within one cost center; its key is data id then type id joined by '_',
                // used nowhere else, e.g. two rows with data 7 and type 5 both give "7_5" and the
                // second is skipped.
                for (DynamicObject obj : col) {
                    // 来源数据
                    DynamicObject data = obj.getDynamicObject(DATA);
                    // 过滤空行
                    if (data == null) {
                        continue;
                    }
                    // 获取来源类型对象 来源动态对象标识
                    DynamicObject sourceTypeObj = obj.getDynamicObject(SOURCE_TYPE);
                    // 来源类型 - 基础字段 为空
                    if (sourceTypeObj == null) {
                        continue;
                    }
                    String dataId = data.getString("id");
                    // 来源类型 + 来源数据
                    String rowDataKey = dataId + "_" + sourceTypeObj.getString("id");
                    // 过滤重复数据
                    if (dataIds.contains(rowDataKey)) {
                        continue;
                    }
                    // The trace row takes the entry row's entryid as its id, and seq counts only
                    // the rows kept; with rows [empty, valid, duplicate, valid] the kept rows get
                    // fseq 1 and 2.
                    dataIds.add(rowDataKey);
                    // 构建动态对象
                    DynamicObject costcenterSource = BusinessDataServiceHelper.newDynamicObject(BOS_COSTCENTER_SOURCE);
                    // 主键
                    costcenterSource.set("id", obj.getLong("entryid"));
                    // 顺序号
                    costcenterSource.set("fseq", seq++);
                    // 来源数据
                    costcenterSource.set(DATA, dataId);
                    // 来源类型
                    costcenterSource.set(SOURCE_TYPE, obj.get(SOURCE_TYPE));
                    // 成本中心
                    costcenterSource.set(COSTCENTER, costcenterID);
                    array.add(costcenterSource);

                }
                // 批量保存追溯表数据
                if (!array.isEmpty()) {
                    // All kept rows of one cost center are saved in a single call, and the call is
                    // skipped when none remain.
                    SaveServiceHelper.save(array.toArray(new DynamicObject[0]));
                }
            } catch (KDBizException exp) {
                // A KDBizException from the delete or save is added to the operation result and
                // logged, then thrown again with a localized message, which ends the loop before
                // any later cost center is processed; other exception types pass through this
                // block untouched.
                ValidationErrorInfo errorInfo = buildErrMessage(dataEntity, exp);
                this.operationResult.addErrorInfo(errorInfo);
                logger.error(errorInfo.getMessage(), exp);
                throw new KDBizException(String.format(
                        ResManager.loadKDString("保存成本中心来源数据失败：%s。", "CostCenterSavePlugin_2",
                                "bd-assistant-formplugin"), errorInfo.getMessage()));
            }
        }
    }

    /**
     * 组建系统错误消息
     */
    private ValidationErrorInfo buildErrMessage(DynamicObject obj, KDBizException exp) {
        // The error points at the failing cost center's key with data and row index zero, takes
        // its code from the caught exception, and has a localized title and Error level.
        Object pkId = obj.getPkValue();
        int dataIndex = 0;
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        String msg = exp.getMessage();
        ValidationErrorInfo info = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, exp.getErrorCode().getCode(),
                ResManager.loadKDString("成本中心保存业务信息", "CostCenterSavePlugin_3", "bd-assistant-formplugin"), msg, errorLevel);
        return info;
    }
}
