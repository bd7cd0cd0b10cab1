/*
 * Lets a user build a filter over an entity's fields in a filter grid and returns it to the
 * calling form as a readable description plus a serialized condition. Before binding, the grid is
 * pointed at the entity named in the JSON custom parameter "showUserDefineFilterCustomParaBO" and
 * given that entity's filterable columns, minus sub-fields under the listed base-data prefixes.
 * After binding, any filter carried in the same parameter is restored into the grid. Clicking
 * "btnok" turns each filter row into text, serializes the condition, hands both to the parent in a
 * UserDefineFilterReturnBO and closes the view; both binding hooks do nothing when the parameter
 * is absent.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.constant.CompareTypeEnum;
import kd.bd.assistant.plugin.er.invoicecloud.mergerule.ShowUserDefineFilterCustomParaBO;
import kd.bd.assistant.plugin.er.invoicecloud.mergerule.UserDefineFilterReturnBO;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 自定义匹配规则
 */
public class UserDefineRulePlugin extends AbstractFormPlugin {

    /**
     * Key of the filter grid control; beforeBindData, afterBindData and click all fetch the grid
     * by it.
     */
    public static final String USER_DEFINE_FILTER = "userdefinefilter";
    // 基础资料字段
    public static final List<String> BASEDATAFIELDS = Arrays.asList("invoicecurrencyid.", "costcompanyid.");

    /**
     * Map key holding each filter column's field name; columns lacking this key are never removed
     * by the prefix filter.
     */
    public static final String FIELDNAME = "fieldName";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeBindData(EventObject e) {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(USER_DEFINE_FILTER);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 获取过滤条件字段
        Map<String, Object> customParam = formShowParameter.getCustomParams();
        // 支持特殊字段过滤
        if (!customParam.containsKey("showUserDefineFilterCustomParaBO")) {
            return;
        }
        ShowUserDefineFilterCustomParaBO defineParam = JSON.parseObject(
                customParam.get("showUserDefineFilterCustomParaBO").toString(),
                ShowUserDefineFilterCustomParaBO.class);
        // The entity number set here is what click later reads back through getEntityNumber to
        // look up field metadata for the description.
        filterGrid.setEntityNumber(defineParam.getEntityName());
        MainEntityType mainEntityType = EntityMetadataCache
                .getDataEntityType(defineParam.getEntityName());
        // 获取允许过滤的字段
        GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(mainEntityType);
        // Asks for base-data id fields as well, so that the "XX.id" columns exist for the prefix
        // filter below to keep.
        getFilterFieldsParameter.setNeedBasedataIdField(true);
        List<Map<String, Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
        // 移除基础资料的 XX.XX 子字段, XX.id 需要保留
        filterColumns.removeIf(filterField -> {
            if (filterField.containsKey(FIELDNAME)) {
                String val = filterField.get(FIELDNAME).toString();
                // Drops a column only when its name starts with a listed prefix and is not that
                // prefix plus "id", e.g. "costcompanyid.name" is removed while "costcompanyid.id"
                // and a plain "costcompanyid" are kept.
                return BASEDATAFIELDS.stream()
                        .anyMatch(prefix -> val.startsWith(prefix) && !val.equals(prefix + "id"));
            }
            return false;
        });
        filterGrid.setFilterColumns(filterColumns);
    }

    @Override
    public void afterBindData(EventObject e) {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(USER_DEFINE_FILTER);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParam = formShowParameter.getCustomParams();
        // 支持特殊字段过滤
        if (!customParam.containsKey("showUserDefineFilterCustomParaBO")) {
            return;
        }
        ShowUserDefineFilterCustomParaBO defineParam = JSON.parseObject(
                customParam.get("showUserDefineFilterCustomParaBO").toString(),
                ShowUserDefineFilterCustomParaBO.class);

        // 有过滤条件则回显
        if (StringUtils.isNotBlank(defineParam.getFilterValue())) {
            // The stored value is a FilterCondition as JSON, the same form click writes with
            // SerializationUtils.toJsonString; it is restored only after beforeBindData has set
            // the entity and columns its field names refer to.
            FilterCondition filterCondition = SerializationUtils
                    .fromJsonString(defineParam.getFilterValue(), FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            if (StringUtils.equals(key, "btnok")) {
                FilterGrid filterGrid = (FilterGrid) this.getView().getControl(USER_DEFINE_FILTER);
                String entityNumber = filterGrid.getEntityNumber();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
                StringBuilder descriptionSB = new StringBuilder();
                for (SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
                    // The full field name is tried first; a name like "costcompanyid.id" is not
                    // among the entity's fields, so the part before the first dot is used instead,
                    // and a field still not found leaves the display name empty.
                    IDataEntityProperty property = dataEntityType.getAllFields().get(filterRow.getFieldName());
                    String displayName = "";
                    if (property == null && filterRow.getFieldName().contains(".")) {
                        // 适应 XX.id 这种类型的字段
                        property = dataEntityType.getAllFields().get(filterRow.getFieldName().split("\\.")[0]);
                    }
                    if (property != null) {
                        displayName = property.getDisplayName().getLocaleValue();
                    }
                    descriptionSB.append(filterRow.getLeftBracket());
                    descriptionSB.append(displayName).append(" ");
                    // Only compare types known to CompareTypeEnum can be described; on the first
                    // unknown one the user is told and the method returns without returning data
                    // or closing, so the row can be changed.
                    CompareTypeEnum compareType = CompareTypeEnum.of(filterRow.getCompareType());
                    // 比较符只支持这些,其他的不支持
                    if (compareType == null) {
                        this.getView().showConfirm(
                                ResManager.loadKDString("未支持的比较符类型,请重新选择",
                                        "UserDefineRulePlugin_NotSuppportType", "bd-assistant-formplugin"),
                                MessageBoxOptions.OK);
                        return;
                    }
                    descriptionSB.append(compareType.getShowName());
                    String value = "";
                    String valueStr = null;
                    // 单个值直接显示,多个值用括号括起来
                    if (filterRow.getValue().size() == 1) {
                        value = " " + filterRow.getValue().get(0).getValue();
                    } else if (filterRow.getValue().size() > 1) {
                        String values = filterRow.getValue().stream()
                                .map(fv -> fv.getValue().toString())
                                .collect(Collectors.joining(","));
                        value = " (" + values + ")";
                    }
                    // 当字段为下拉框时,显示下拉项名称
                    if (property instanceof ComboProp) {
                        ComboProp comboProp = (ComboProp) property;
                        List<ValueMapItem> comboItems = comboProp.getComboItems();
                        for (ValueMapItem item : comboItems) {
                            if (value.trim().equals(item.getValue())) {
                                valueStr = item.getName().getLocaleValue();
                            }
                        }
                    }
                    if (valueStr != null) {
                        descriptionSB.append(valueStr);
                    } else {
                        descriptionSB.append(value);
                    }
                    descriptionSB.append(filterRow.getRightBracket());
                    // Logic "0" appends " 并且 " (and), anything else " 或者 " (or); every row, the
                    // last included, gets a connector, which is cut after the loop.
                    descriptionSB.append("0".equals(filterRow.getLogic()) ?
                            ResManager.loadKDString(" 并且 ", "UserDefineRulePlugin_2", "bd-assistant-formplugin")
                            : ResManager.loadKDString(" 或者 ", "UserDefineRulePlugin_3", "bd-assistant-formplugin"));
                }
                // Stays empty when the grid has no rows, so the parent then gets an empty
                // description next to the serialized empty condition.
                String desc = "";
                // 去掉末尾的连接词
                if (!filterCondition.getFilterRow().isEmpty()) {
                    // Runs only when rows exist; only then does the builder end in a connector,
                    // which is cut back to its leading space.
                    desc = descriptionSB.substring(0, descriptionSB.lastIndexOf(" ", descriptionSB.length() - 2) + 1);
                }
                UserDefineFilterReturnBO userDefineFilterReturnBO = new UserDefineFilterReturnBO();
                userDefineFilterReturnBO.setDesc(desc);
                // The condition goes through the platform serializer while the wrapper is
                // serialized with fastjson, so the caller must parse the outer JSON first and the
                // inner filterConJson with SerializationUtils.
                userDefineFilterReturnBO.setFilterConJson(SerializationUtils.toJsonString(filterCondition));
                this.getView().returnDataToParent(JSON.toJSONString(userDefineFilterReturnBO));
                this.getView().close();
            }
        }
    }
}
