/*
 * Batch import plugin for invoice cloud configs. save passes each row with the list's own iterator
 * to handleData, then hands the list to the base save. handleData looks up the row's org number in
 * bos_org and fills a blank tax number. Rows it rejects go to fail, which logs them and removes
 * them from the list, so only the remaining rows are saved.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName InvoiceCloudCfgImportPlugin
 * @Description 发票云配置的批量导入插件：
 *              导入前按组织编码校验组织，并补齐税号、设置启用状态。
 */
public class InvoiceCloudCfgImportPlugin extends BatchImportPlugin {

    /**
     * 日志对象
     */
    private static final Log log = LogFactory.getLog(InvoiceCloudCfgImportPlugin.class);

    /**
     * 新建
     */
    public static final String NEW = "new";

    /**
     * 覆盖
     */
    public static final String OVERRIDE = "override";

    /**
     * 覆盖并新建
     */
    public static final String OVERRIDE_NEW = "overridenew";

    /**
     * 导入数据时处理每一行数据的方法
     *
     * @param data     数据源
     * @param iterator 遍历数据的迭代器
     * @param logger   日志对象
     * @return boolean类型的处理结果
     */
    public boolean handleData(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {
        // 获取数据，转换为JSONObject对象
        JSONObject jsonObject = data.getData();
        String tip = "";
        // Each row must carry an org object with a number. That number keys both queries below.
        String orgNumber = jsonObject.getJSONObject("org").getString("number");

        // 根据组织编码查询出ID、组织编码、纳税人识别号
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,number,ftaxregnum", new QFilter[] {QFilter.of("number=?", orgNumber)});
        if (org == null) {
            tip = ResManager.loadKDString("编码为%s的公司组织编码不正确，导入失败。", "InvoiceCloudCfgImportPlugin_01", "bd-assistant-formplugin", orgNumber);
            fail(data.getStartIndex(), iterator, logger, tip);
            // save ignores this result. What keeps a rejected row from being saved is its removal
            // inside fail.
            return false;
        }

        // 根据组织编码查询出ID、纳税人识别号
        DynamicObject cfg = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfg", "id,taxregnum", new QFilter[] {QFilter.of("org.number=?", orgNumber)});
        String taxRegNumFromExcel = jsonObject.getString("taxregnum");
        // 如果Excel文件某一行的纳税人识别号为空，则从数据库中获取
        if (StringUtils.isBlank(taxRegNumFromExcel)) {
            // Fallback order for a blank Excel value: the tax number in the org's existing config
            // record, else the org's ftaxregnum. A value present in Excel is kept as it is.
            if (cfg != null) {
                jsonObject.put("taxregnum", cfg.getString("taxregnum"));
            } else {
                jsonObject.put("taxregnum", org.getString("ftaxregnum"));
            }
        }

        // Tested after the fallback, so a row fails only when Excel, the existing config and the
        // org all lack a tax number.
        if (StringUtils.isBlank(jsonObject.getString("taxregnum"))) {
            tip = ResManager.loadKDString("编码为%s的公司，需在“发票云配置”中补齐税号。", "InvoiceCloudCfgImportPlugin_02", "bd-assistant-formplugin", orgNumber);
            fail(data.getStartIndex(), iterator, logger, tip);
            jsonObject.put("enable", Boolean.FALSE);
        } else {
            jsonObject.put("enable", Boolean.TRUE);
        }
        return true;
    }

    /**
     * 保存导入的数据
     *
     * @param rowDataList 数据列表
     * @param logger      日志对象
     * @return ApiResult对象，包含处理结果信息
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowDataList, ImportLogger logger) {
        // The list iterator lets fail() delete rows in place, so super.save receives only rows
        // that passed.
        ListIterator<ImportBillData> iterator = rowDataList.listIterator();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            // handleData gets the same iterator so that fail can remove the row just returned by
            // next.
            handleData(next, iterator, logger);
        }
        return super.save(rowDataList, logger);
    }

    /**
     * 强制批处理
     *
     * @return boolean类型的处理结果
     */
    @Override
    protected boolean isForceBatch() {
        return true;
    }

    /**
     * 导入数据失败时处理的方法
     *
     * @param startIndex 发生错误的数据行位置
     * @param iterator   遍历数据的迭代器
     * @param logger     日志对象
     * @param errMsg     异常信息
     */
    void fail(int startIndex, Iterator<ImportBillData> iterator, ImportLogger logger, String errMsg) {
        // The row's start index ties the message to its position in the source sheet.
        logger.log(startIndex, errMsg);
        logger.fail();
        // Removes the element last returned by next, which is the current row. handleData calls
        // fail at most once per row, so the removal is never repeated.
        iterator.remove();
    }
}
