/*
 * Lets a form edit a user-defined filter rule in a modal page and turns the result into a
 * JavaScript boolean expression. Clicking the userdefineruledisplay text field sends three things
 * to the er_userdefinerule page: the entity name chosen by the subclass, that entity's field keys
 * and the currently stored filter JSON. When that page closes under the showUserDefineRule action,
 * the returned filter condition is translated row by row into JS. The JS is stored in the model
 * field js, and the description and JSON go to userdefineruledisplay and userdefinerule.
 * Subclasses pick the entity and may narrow the field list.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.constant.CompareTypeEnum;
import kd.bd.assistant.plugin.er.invoicecloud.mergerule.ShowUserDefineFilterCustomParaBO;
import kd.bd.assistant.plugin.er.invoicecloud.mergerule.UserDefineFilterReturnBO;
import kd.bd.assistant.plugin.util.ExpenseItemUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class InvoiceCustomRulePlugin extends AbstractFormPlugin {

    /**
     *
     * 注册控件监听函数
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Without this registration, click below is never called for the display field.
        this.addClickListeners("userdefineruledisplay");
    }
    /**
     *
     * 打开自定义过滤器规则
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // Other clickable controls are ignored, so the cast below cannot fail.
        if (!(source instanceof TextEdit)) {
            return;
        }
        TextEdit userDefine = (TextEdit) source;
        String key = userDefine.getKey();
        if (StringUtils.equals(key, "userdefineruledisplay")) {
            Map<String, Object> customParam = new HashMap<>();
            ShowUserDefineFilterCustomParaBO showUserDefineFilterCustomParaBO = new ShowUserDefineFilterCustomParaBO();
            String entityName = getUserDefineFieldEntityName();
            // Checked before the metadata lookup, which needs a real entity name.
            if(StringUtils.isBlank(entityName)){
                throw new IllegalArgumentException("Entity name can't be empty.");
            }
            showUserDefineFilterCustomParaBO.setEntityName(entityName);
            // The stored filter JSON is passed back so the page can show the existing rule for
            // editing.
            showUserDefineFilterCustomParaBO.setFilterValue((String) this.getModel().getValue("userdefinerule"));
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(showUserDefineFilterCustomParaBO.getEntityName());
            // Every field key of the entity is collected, then handed to getFilterFields so a
            // subclass can drop fields.
            List<String> fields = new ArrayList<>(entityType.getAllFields().keySet());
            showUserDefineFilterCustomParaBO.setFields(getFilterFields(fields));
            customParam.put("showUserDefineFilterCustomParaBO", JSON.toJSONString(showUserDefineFilterCustomParaBO));
            // The action id must match the one checked in closedCallBack, or the returned rule is
            // never applied.
            CloseCallBack callBack = new CloseCallBack(this, "showUserDefineRule");
            ExpenseItemUtils.showPage("er_userdefinerule", ShowType.Modal, this, callBack, customParam);
        }
    }
    /**
     * 自定义字段实体的全名
     *
     * @return 自定义字段实体的全名
     */
    protected abstract String getUserDefineFieldEntityName();

    /**
     * 自定义字段实体中可映射到发票字段的字段
     *
     * @param fields 全量字段
     * @return 查询字段
     */
    protected List<String> getFilterFields(List<String> fields) {
        // Default keeps every field; subclasses override to limit what the rule page offers.
        return fields;
    }

    /**
     * @param closedCallBackEvent the closed callBack event, which carries the return data of the user-defined rule page
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, "showUserDefineRule")) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A null return leaves all three model fields unchanged.
            if (returnData != null) {
                UserDefineFilterReturnBO returnBO = JSON.parseObject(returnData.toString(), UserDefineFilterReturnBO.class);
                //过滤器表达式json 转换FilterCondition
                FilterCondition filterCondition = SerializationUtils.fromJsonString(returnBO.getFilterConJson(), FilterCondition.class);
                // An unsupported compare type yields a blank js, which takes the clearing branch
                // below, so a rejected rule is never stored.
                String js = translateFilterToJs(filterCondition);
                this.getModel().setValue("js",js);
                if (filterCondition.getFilterRow().isEmpty() || StringUtils.isBlank(js)) {
                    this.getModel().setValue("userdefineruledisplay", "");
                    this.getModel().setValue("userdefinerule", "");
                } else {
                    //后续用于显示
                    this.getModel().setValue("userdefineruledisplay", returnBO.getDesc());
                    //后续用于回显
                    this.getModel().setValue("userdefinerule", returnBO.getFilterConJson());
                }
            }
        }
    }

    /**
     * 根据过滤条件生成Javascript表达式
     * @param filterCondition
     * @return
     */
    private String translateFilterToJs(FilterCondition filterCondition) {
        StringBuilder jsExpressSb = new StringBuilder();
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        // Rows whose compare type is neither rejected nor listed in CompareTypeEnum are skipped
        // without output.
        for (SimpleFilterRow filterRow : filterRows) {
            String compareType = filterRow.getCompareType();
            if (CompareTypeEnum.isNotSupportType(compareType)) {
                // 本周、上周、下周、本月、上月、下月、过去三个月、未来三个月、本季度、上季度、下季度
                this.getView().showErrorNotification(ResManager.loadKDString("开票日期设置不能包括“本周、上周、下周、本月、上月、下月、过去三个月、未来三个月、本季度、上季度、下季度”，请联系管理员重新设置发票抵扣条件。",
                        "InvoiceCustomRulePlugin_2","bd-assistant-formplugin"));
                // Clearing the builder makes the method return an empty string even if earlier
                // rows were translated.
                jsExpressSb.setLength(0);
                break;
            }
            if (CompareTypeEnum.containById(compareType)) {
                String varName = filterRow.getFieldName();//前端页面的变量名称
                String value = ""; //比较值
                List<FilterValue> values = filterRow.getValue();
                List<FilterValue> baseDataIds = filterRow.getBaseDataIds();

                // For base data fields the ".id" suffix is removed and the base data ids become
                // the compared values.
                if(varName.endsWith(".id") && CollectionUtils.isNotEmpty(baseDataIds)){
                    varName = varName.replace(".id","");
                    values = baseDataIds;
                }

                // Several values become a comma-separated list of quoted strings; an empty list
                // gives an empty value.
                if (values.size() == 1) {
                    value = toJsString(values.get(0));
                } else {
                    value = values.stream().map(InvoiceCustomRulePlugin::toJsString)
                            .collect(Collectors.joining(",") );
                }
                // 条件转换出js表达式
                CompareTypeEnum compare = CompareTypeEnum.of(compareType);
                String js = compare.getJs(varName, value);

                // 根据逻辑连接符，拼接多个条件
                String logic = filterRow.getLogic();
                // Each row ends with its own connector; the last row's connector is cut off below.
                String logicSymbol = logic.equals("1") ? "||" : "&& ";
                jsExpressSb.append(filterRow.getLeftBracket());
                jsExpressSb.append(js);
                jsExpressSb.append(filterRow.getRightBracket());
                jsExpressSb.append(" ");
                jsExpressSb.append(logicSymbol);
            }
        }
        String jsExpress = "";
        if (jsExpressSb.length() > 0) {
            // Three characters cover both endings, " ||" and "&& ". Example: "(x) && " plus "y ||"
            // gives "(x) && y ||", which is trimmed to "(x) && y".
            jsExpress = jsExpressSb.substring(0, jsExpressSb.length() - 3);
        }
        return jsExpress;
    }

    /**
     * 比较值转为js字符串字面量，转义反斜杠和单引号
     */
    private static String toJsString(FilterValue value) {
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash just added for a quote. O'Neil becomes 'O\'Neil'.
        return "'" + value.getValue().toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

}
