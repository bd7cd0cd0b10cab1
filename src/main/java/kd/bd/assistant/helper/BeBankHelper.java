/*
 * Refreshes the bd_bebank bank branch records from a remote branch service. It either downloads a
 * tab-separated GBK file in one request or pages through a JSON API that is filtered by the latest
 * stored online update time. downloadExecute takes a lock and calls download, which loads existing
 * branches keyed by union number, builds a lookup of level-2 administrative divisions keyed by a
 * normalized province_city string, and picks the old or new path from a bill parameter. Both paths
 * resolve each row's city and province through getAdminKey, getAdmin and getCityName, merge
 * updates into stored rows via getObjWithDb, and save in new transactions of up to 50000 rows.
 * Each path returns the error text plus a pair of success flag and user message.
 */
package kd.bd.assistant.helper;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.helper.CountryHelper;
import kd.bd.assistant.plugin.util.DateUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * 行名行号下载接口
 * + 兼容新/老接口
 */
public class BeBankHelper {

    private static final Log logger = LogFactory.getLog(BeBankHelper.class);

    /**
     * Regex form of the dot, needed because String.split takes a pattern; getAdminKey uses it for
     * division full names written as province.city.
     */
    private static final String SEPARATOR_DOT = "\\.";
    /**
     * Joins province and city in every lookup key, both when adminMap is built and when a
     * downloaded row is resolved, so both sides depend on this one separator.
     */
    private static final String SEPARATOR_LINE = "_";
    /**
     * Name of the lock taken by downloadExecute; a second update under the same key is refused at
     * once rather than queued.
     */
    private static final String LOCK_KEY = "BeBankNameListPlugin.update";
    /**
     * Resource project passed to ResManager.loadKDString for every localized message.
     */
    private static final String PROJECT_NAME = "bos-bd-formplugin";
    private static final String ENTITY_BEBANK = "bd_bebank";
    /**
     * Default service base. The bebankloadurl public parameter replaces the whole URL on the old
     * path and only the base on the new path, and getProxyHttpStr swaps this host back in when
     * routing through a proxy.
     */
    private static final String BEBANK_HOST = "http://bebank-service.example";
    /**
     * Connection timeout in milliseconds, used by every request here.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    /**
     * Read timeout of 180000 ms, i.e. three minutes, applied to every request here.
     */
    private static final int SOCKET_TIMEOUT = 1000 * 60 * 3;

    /**
     * Entry point returning (error text, (success flag, message)). If tryLock fails, the caller at
     * once gets a busy message with flag false. Otherwise the whole download runs under the lock,
     * and try-with-resources releases it afterwards, also when an exception escapes.
     */
    public static Pair<String, Pair<Boolean, String>> downloadExecute() {
        // 校验
        try (DLock lock = DLock.create(LOCK_KEY)) {
            if (!lock.tryLock()) {
                return Pair.of(ResManager.loadKDString("当前正在进行行名行号更新, 请稍后再试", "BeBankNameListPlugin_45", PROJECT_NAME),
                        Pair.of(Boolean.FALSE, ResManager.loadKDString("在线更新失败", "BeBankNameListPlugin_44", PROJECT_NAME)));
            }
            return download();
        }
    }

    /**
     * Prepares the shared lookups and dispatches to the old or new path; the maps built here are
     * only read by the paths, never modified.
     */
    private static Pair<String, Pair<Boolean, String>> download() {
        //region 1. 基础准备 - 银行数据、省市数据、中国
        // 准备省市数据
        Map<String, Object> adminMap = new HashMap<>(10); // 省市简称对应行政区划
        Map<Object, Object> provinceMap = new HashMap<>(10); // cityid->provinceid
        // 获取已有的bank表
        DynamicObjectCollection bankList = QueryServiceHelper.query("bd_bebank",
                "id, union_number, city, bankcatename,number,isfromcloud",
                new QFilter[] { QFilter.sqlExpress("union_number", "=", "fnumber") });
        // Keyed by union number. QFilter.sqlExpress keeps only records whose union_number equals
        // their fnumber column. If two records shared a union number, the later one in the result
        // would replace the earlier in this HashMap.
        Map<String, DynamicObject> bankMap = new HashMap<>(bankList.size());
        for (DynamicObject obj : bankList) {
            bankMap.put(obj.getString("union_number"), obj);
        }

        // China country record, set on every saved branch; CountryHelper.getChinaFilter supplies
        // the filter.
        DynamicObject countryObj = BusinessDataServiceHelper.loadSingle("bd_country", "id",
                new QFilter[] { CountryHelper.getChinaFilter() });

        // Only enabled level-2 divisions are candidates, so a branch can only resolve to one of
        // these; any other area leaves the branch without city and province.
        DynamicObject[] adminList = BusinessDataServiceHelper.load("bd_admindivision", "id,fullname,parent",
                new QFilter[] { new QFilter("level", "=", 2), new QFilter("enable", "=", "1") });
        // 处理省市基础资料
        for (DynamicObject admin : adminList) {
            // Full names are trimmed and normalized by getAdminKey so they match keys built from
            // downloaded text. For example, 广西壮族自治区.桂林市 splits on the dot, the province maps to
            // 广西, getAdmin cuts 桂林市 to 桂林, and the key is 广西_桂林.
            String adminFullName = admin.getString("fullname").trim();
            adminMap.put(getAdminKey(adminFullName), admin);
            // Maps each city id to its parent division, so the province can be derived from a
            // resolved city instead of from the downloaded text.
            provinceMap.put(admin.get("id"), admin.get("parent"));
        }
        //endregion

        Pair<String, Pair<Boolean, String>> result = null;
        //判断是否是老接口下载
        Object bebankInterfaceParameter = SystemParamServiceHelper.getBillParameter(ENTITY_BEBANK, "bebankinterfaceselect");
        //获取自定义链接地址, BEBANK_HOST为默认地址
        Object bebankLoadParameter = SystemParamServiceHelper.getPublicParameter("bebankloadurl");
        // A bill parameter of 2, after trimming, selects the old file download; null or any other
        // value selects the paged API.
        if (null != bebankInterfaceParameter && ((String) bebankInterfaceParameter).trim().equals("2")) {
            result = oldInterfaceDown(countryObj, bankMap, bebankLoadParameter, adminMap, provinceMap);
        } else {
            result = newInterfaceDown(countryObj, bankMap, bebankLoadParameter, adminMap, provinceMap);
        }
        return result;
    }

    /**
     * Old path: fetches the whole branch list in one GET, turns each line into a new record or a
     * partial update, and saves everything only after the stream is closed. Rows whose city can't
     * be resolved are still saved, without city and province, and their normalized province_city
     * text is collected for one log entry.
     */
    private static Pair<String, Pair<Boolean, String>> oldInterfaceDown(DynamicObject countryObj, Map<String, DynamicObject> bankMap, Object bebankLoadParameter, Map<String, Object> adminMap, Map<Object, Object> provinceMap) {
        //region 2. 读取文件 - 分行到Map
        InputStream is = null;
        BufferedReader br = null;
        // 失败的清单列表
        Set<String> failedBeBankSet = new TreeSet<>();
        // 获取需要单独更新的存量数据集
        List<DynamicObject> failUpdateRowList = new ArrayList<>(10);
        // 获取单独插入的数据集
        Set<String> numberSet = bankMap.keySet();
        // Starts with new records only; merged updates of existing records are appended just
        // before saving.
        List<DynamicObject> rowList = new ArrayList<>(10);


        //实例化支行名称明细，用以校验数据更新
        Set<String> nameSet = new HashSet<>(10);
        // 获取共用字段
        Date currTime = new Date();
        // One timestamp and one user for the whole run, so every record of this download carries
        // the same creator and modifier values.
        long userId = RequestContext.get().getCurrUserId();
        // Collects error text; a non-empty buffer at the end turns the result into a failure even
        // if some batches were saved.
        StringBuilder exceptionMsg = new StringBuilder();

        long successNum = 0L;
        try {

            String url = BEBANK_HOST + "/eb_cloud_cnaps/download?for=eb";
            CloseableHttpClient httpClient = HttpClients.createDefault();
            //如果存在自定义链接地址，以自定义链接地址为准
            if (null != bebankLoadParameter && !((String) bebankLoadParameter).trim().equals("")) {
                // A non-blank bebankloadurl replaces the whole URL here, unlike the new path,
                // where it only replaces the base.
                url = (String) bebankLoadParameter;
            }
            HttpGet httpUrl = new HttpGet(url);
            httpUrl.setConfig(RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build());
            HttpResponse response = httpClient.execute(httpUrl);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            // Decoded as GBK and read line by line; fields are tab-separated.
            br = new BufferedReader(new InputStreamReader(is, "GBK"));
            String line = null;
            // 是否存在数据
            boolean existData = false;
            while ((line = br.readLine()) != null) {
                // Set for any line, including a header or a short line, so the invalid-URL message
                // appears only when the body has no lines at all.
                existData = true;
                String[] split = line.split("\t");
                // 避免缺失
                if (split.length < 7) {
                    continue;
                }
                String unionNumber = split[0]; // 联行号
                String name = split[5]; // 支行名称
                String bankCateName = split[1]; // 银行类别
                // 过滤标题行, 过滤重复的支行名称
                if (unionNumber.equals("\"联行号\"") || !nameSet.add(name)) {
                    continue;
                }
                // 先处理直辖市 xx_xx from getAdmin()
                String provinceStr;
                String municipality; // 直辖市
                // provincetxt and citytxt keep the raw text for display and storage; provinceStr
                // and municipality are rewritten below while the city is resolved.
                String provincetxt = split[2].trim();
                String citytxt = split[3].trim();
                provinceStr = split[2].trim(); // 省
                municipality = split[3].trim(); // 直辖市

                //替换省市字段
                Object cityObj = getCity(adminMap, getAdminKey(provinceStr + SEPARATOR_LINE + municipality)); // 根据直辖市查省
                if (cityObj == null) {
                    // 处理"XX省"、"XX市"
                    provinceStr = getAdmin(provinceStr);
                    municipality = getAdmin(municipality);
                    String replacedCityName = getCityName(provinceStr, municipality);// 根据映射表进行简称替换再检索一次
                    if (replacedCityName != null) {
                        cityObj = getCity(adminMap, replacedCityName);
                    }
                }
                // Third attempt, for autonomous prefectures that getAdmin returned unchanged:
                // shortens the name and looks it up as province_municipality.
                if (cityObj == null && municipality.endsWith("自治州")) {
                    // 筛掉"自治州"，再检索一次
                    municipality = municipality.substring(0, municipality.length() - 5);
                    cityObj = getCity(adminMap, provinceStr, municipality);
                }
                if (cityObj == null) {
                    // Records the normalized pair that failed; the TreeSet keeps it sorted and
                    // deduplicated.
                    failedBeBankSet.add(provinceStr + SEPARATOR_LINE + municipality);
                    DynamicObject bank = BusinessDataServiceHelper.newDynamicObject(ENTITY_BEBANK);
                    // For an existing branch, only the id and, if the stored record came from the
                    // cloud, the raw texts are set here. The common fields below complete the
                    // record, and getObjWithDb later copies it onto the stored record.
                    if (numberSet.contains(unionNumber)) {
                        bank.set("id", bankMap.get(unionNumber).get("id"));
                        boolean isFromCloud = bankMap.get(unionNumber).getBoolean("isfromcloud");
                        if (isFromCloud) {
                            bank.set("provincetxt", provincetxt);
                            bank.set("citytxt", citytxt);
                            bank.set("isfromcloud", "1");
                        }
                        failUpdateRowList.add(bank);
                    } else {
                        // 不存在则新增
                        bank.set("id", DB.genLongId(ENTITY_BEBANK));
                        bank.set("enable", 1);
                        // 通过关联映射城市/省显示云星空提供的文本
                        bank.set("provincetxt", provincetxt);
                        bank.set("citytxt", citytxt);
                        rowList.add(bank);
                    }
                    // masterid equals id for both new and existing records.
                    bank.set("masterid", bank.get("id"));
                    bank.set("number", unionNumber);
                    bank.set("union_number", unionNumber);
                    bank.set("name", name);
                    bank.set("country", countryObj);
                    bank.set("status", "C");
                    bank.set("creator", userId);
                    bank.set("createtime", currTime);
                    bank.set("modifier", userId);
                    bank.set("modifytime", currTime);
                    bank.set("bankcatename", bankCateName);
                    bank.set("provincecloud", provincetxt);
                    bank.set("citycloud", citytxt);
                    bank.set("isoverdue", "0");
                    // Skips the resolved-city handling below.
                    continue;
                }

                // Province is the parent of the resolved city, taken from provinceMap.
                Object provinceObj = provinceMap.get(((DynamicObject) cityObj).getPkValue());
                // Existing branch: builds a partial record with the fields to update; getObjWithDb
                // copies its non-null fields, except createtime, onto the stored record.
                if (numberSet.contains(unionNumber)) {
                    DynamicObject bank = BusinessDataServiceHelper.newDynamicObject(ENTITY_BEBANK);
                    bank.set("id", bankMap.get(unionNumber).get("id"));
                    bank.set("country", countryObj);
                    bank.set("name", name);
                    bank.set("city", cityObj);
                    bank.set("province", provinceObj);
                    bank.set("bankcatename", bankCateName);
                    bank.set("modifytime", currTime);
                    bank.set("modifier", userId);
                    bank.set("provincecloud", provincetxt);
                    bank.set("citycloud", citytxt);
                    bank.set("isoverdue", "0");
                    boolean isFromCloud = bankMap.get(unionNumber).getBoolean("isfromcloud");
                    if (isFromCloud) {
                        bank.set("provincetxt", provincetxt);
                        bank.set("citytxt", citytxt);
                        bank.set("isfromcloud", "1");
                    }
                    failUpdateRowList.add(bank);
                } else {
                    // 不存在则新增
                    DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_BEBANK);
                    obj.set("number", unionNumber);
                    obj.set("union_number", unionNumber);
                    obj.set("name", name);
                    obj.set("country", countryObj);
                    obj.set("enable", 1);
                    obj.set("status", "C");
                    obj.set("city", cityObj);
                    obj.set("province", provinceObj);
                    obj.set("creator", userId);
                    obj.set("createtime", currTime);
                    obj.set("modifier", userId);
                    obj.set("modifytime", currTime);
                    // The generated id also serves as masterid.
                    long id = DB.genLongId(ENTITY_BEBANK);
                    obj.set("id", id);
                    obj.set("masterid", id);
                    obj.set("bankcatename", bankCateName);
                    obj.set("provincecloud", provincetxt);
                    obj.set("citycloud", citytxt);
                    obj.set("provincetxt", provincetxt);
                    obj.set("citytxt", citytxt);
                    obj.set("isoverdue", "0");
                    rowList.add(obj);
                }
            }
            if (!existData) {
                exceptionMsg.append(ResManager.loadKDString("网址无效未能下载有效数据，请检查公共参数设置是否有误", "BeBankNameListPlugin_46", PROJECT_NAME));
            }
        } catch (Exception e) {
            logger.error(e);
            exceptionMsg.append(ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            // Closes the reader and then the stream; a close failure is only logged and doesn't
            // change the result.
            try {
                if (null != br) {
                    br.close();
                }
                if (null != is) {
                    is.close();
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }

        // 追加存量数据
        rowList.addAll(getObjWithDb(failUpdateRowList));

        // 数据过大时, 更新表
        if (!rowList.isEmpty()) {
            // Saves from the end of the list in slices of up to 50000 rows. For 120000 rows, the
            // slices are [70000,120000), [20000,70000) and [0,20000).
            int endIndex = rowList.size();
            do {
                // 以5W为一批进行加载
                int startIndex = Math.max(0, endIndex - 50000);
                // requiresNew gives each slice its own transaction, so slices saved earlier stay
                // committed if a later one fails.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        DynamicObject[] dataArr = rowList.subList(startIndex, endIndex).toArray(new DynamicObject[0]);
                        // endIndex moves down before saving, so the next pass takes the preceding
                        // slice; the loop ends when it reaches 0.
                        endIndex = startIndex;
                        // successNum adds the length of what SaveServiceHelper.save returns for
                        // the slice.
                        Object[] successObj = SaveServiceHelper.save(dataArr);
                        successNum += successObj.length;
                    } catch (Exception e) {
                        // Rolls back the failed slice and attempts no further slices, so the lower
                        // part of the list stays unsaved.
                        tx.markRollback();
                        logger.error(e);
                        exceptionMsg.append(ExceptionUtils.getExceptionStackTraceMessage(e));
                        break;
                    }
                }
            } while (endIndex != 0);
        }
        // Logs the unresolved province_city pairs once, after saving.
        if (failedBeBankSet != null && failedBeBankSet.size() > 0) {
            logger.error(failedBeBankSet.toString());
        }

        //endregion
        String resultMsg = null;

        // No errors: a non-empty row list gives flag true with the saved count, while an empty
        // list gives the up-to-date message with flag false.
        if (exceptionMsg.length() == 0) {
            if (CollectionUtils.isNotEmpty(rowList)) {
                resultMsg = String.format(ResManager.loadKDString("成功导入%s条数据。", "BeBankNameListPlugin_35", PROJECT_NAME), successNum);
                return Pair.of(exceptionMsg.toString(), Pair.of(Boolean.TRUE, resultMsg));
            } else {
                resultMsg = ResManager.loadKDString("当前已是最新数据。", "BeBankNameListPlugin_36", PROJECT_NAME);
                return Pair.of(exceptionMsg.toString(), Pair.of(Boolean.FALSE, resultMsg));
            }
        } else {
            // With errors, the flag is false; the message reports the saved count when some slices
            // succeeded and is a plain failure otherwise.
            if (successNum > 0) {
                resultMsg = String.format(ResManager.loadKDString("%s条记录完成在线更新，其它未更新数据存在异常", "BeBankNameListPlugin_42", PROJECT_NAME), successNum);
            } else {
                resultMsg = ResManager.loadKDString("在线更新失败", "BeBankNameListPlugin_44", PROJECT_NAME);
            }
            return Pair.of(exceptionMsg.toString(), Pair.of(Boolean.FALSE, resultMsg));
        }
    }

    /**
     * New path: pages through the JSON API for branches changed since the newest stored online
     * update time, and saves each page before requesting the next. A page of 10000 rows leads to
     * the next page number; a shorter, empty or unparsable page, or a failed request, ends the
     * loop.
     */
    private static Pair<String, Pair<Boolean, String>> newInterfaceDown(DynamicObject countryObj, Map<String, DynamicObject> bankMap, Object bebankLoadParameter, Map<String, Object> adminMap, Map<Object, Object> provinceMap) {
        // 失败的清单列表
        Set<String> failedBeBankSet = new TreeSet<>();
        // 获取需要单独更新的存量数据集
        List<DynamicObject> failUpdateRowList = new ArrayList<>(10);
        // 获取单独插入的数据集
        Set<String> numberSet = bankMap.keySet();
        List<DynamicObject> rowList = new ArrayList<>(10);


        // 获取共用字段
        Date currTime = new Date();
        long userId = RequestContext.get().getCurrUserId();
        StringBuilder exceptionMsg = new StringBuilder();
        long successNum = 0L;

        // Records saved here get onlineupdatetime set to this run's time, so the next run starts
        // from that time.
        String sinceDate = getStartDate();
        logger.info("[BeBankHelper]从银企新接口查询数据的起始时间：{}", sinceDate);

        // Page numbers start at 1. pageSize holds the size of the last page and drives the loop
        // condition, which continues only for a full page of 10000.
        int pageNo = 1;
        int pageSize = 10000;

        try {
            do {
                //新接口默认链接地址
                String url = BEBANK_HOST + "/eb_cloud_cnaps/api/branches?since=" + sinceDate + "&&pageNo=" + pageNo;
                //如果存在自定义链接地址，以自定义链接地址开头
                if (null != bebankLoadParameter && !((String) bebankLoadParameter).trim().isEmpty()) {
                    // A custom parameter is trimmed and used as the base; the same API path and
                    // query string are appended as for the default host.
                    url = ((String) bebankLoadParameter).trim() + "/eb_cloud_cnaps/api/branches?since=" + sinceDate + "&&pageNo=" + pageNo;
                }
                // The parameter is passed on as well, so getHttpResponStr can retry through it as
                // a proxy.
                String responseStr = getHttpResponStr(url, bebankLoadParameter);
                // A null body, or a first line equal to <html>, means no data. pageSize 0 makes
                // the continue jump to the loop condition and end the loop. The invalid-URL
                // message is added only on the first page, so a failure on a later page ends the
                // download without an error.
                if (responseStr == null || "<html>".equals(responseStr)) {
                    pageSize = 0;
                    if (pageNo == 1) {
                        exceptionMsg.append(ResManager.loadKDString("网址无效未能下载有效数据，请检查公共参数设置是否有误。", "BeBankNameListPlugin_46", PROJECT_NAME));
                    }
                    pageNo++;
                    continue;
                }
                // The first body line is parsed as the whole response; its data list holds this
                // page's branches.
                BeBankResponseEntity jsonObject = JSONObject.parseObject(responseStr, BeBankResponseEntity.class);
                if (jsonObject != null) {
                    List<BeBank> bebankList = jsonObject.data;
                    if (bebankList != null && bebankList.size() > 0) {
                        pageSize = bebankList.size();
                        // Ids are reserved for every row of the page in one call and indexed by
                        // position; only rows that turn out to be new use theirs.
                        long[] ids = DB.genLongIds(ENTITY_BEBANK, bebankList.size());
                        int idIndex = 0;
                        for (BeBank beBankObj : bebankList) {
                            // Province and city are passed twice: once as lookup input that
                            // dealBeBankObj rewrites, and once as raw text kept for display.
                            BeBankParams beBankParams = new BeBankParams(beBankObj.cnapNo, beBankObj.subBankName, beBankObj.bankName,
                                    beBankObj.province, beBankObj.city, beBankObj.province, beBankObj.city, countryObj,
                                    userId, currTime, beBankObj.isOverTime, beBankObj.endLifeCycle);
                            // The returned map holds exactly one of the two keys, depending on
                            // whether the union number already exists.
                            Map<String, DynamicObject> result = dealBeBankObj(beBankParams, adminMap, provinceMap, numberSet, bankMap, ids[idIndex]);
                            if (result.get("failUpdateRowList") != null) {
                                failUpdateRowList.add(result.get("failUpdateRowList"));
                            }
                            if (result.get("rowList") != null) {
                                rowList.add(result.get("rowList"));
                            }
                            idIndex++;
                        }
                    } else {
                        pageSize = 0;
                    }
                } else {
                    pageSize = 0;
                }

                // 追加存量数据
                rowList.addAll(getObjWithDb(failUpdateRowList));

                // 数据过大时, 更新表
                if (rowList.size() > 0) {
                    // Same tail-first batch save as the old path, but run per page, so only one
                    // page's records plus its merged updates are held at a time.
                    int endIndex = rowList.size();
                    logger.info("BeBankHelper save rowListSize: " + rowList.size() + " pageNo: " + pageNo);
                    do {
                        // 以5W为一批进行加载
                        int startIndex = Math.max(0, endIndex - 50000);
                        try (TXHandle tx = TX.requiresNew()) {
                            try {
                                DynamicObject[] dataArr = rowList.subList(startIndex, endIndex).toArray(new DynamicObject[0]);
                                endIndex = startIndex;
                                Object[] successObj = SaveServiceHelper.save(dataArr);
                                successNum += successObj.length;
                            } catch (Exception e) {
                                // Rolls back this slice and stops saving this page; the page loop
                                // still goes on, and the error text makes the final result a
                                // failure.
                                tx.markRollback();
                                logger.error("[BeBankHelper]批量更新行名行号数据失败。", e);
                                logger.info("[BeBankHelper]批量更新行名行号数据失败，当前页数：{}", pageNo);
                                exceptionMsg.append(ExceptionUtils.getExceptionStackTraceMessage(e));
                                break;
                            }
                        }
                    } while (endIndex != 0);
                }
                // Clears the per-page buffers so each page's records are saved only once.
                rowList.clear();
                failUpdateRowList.clear();
                if (failedBeBankSet != null && failedBeBankSet.size() > 0) {
                    logger.error(failedBeBankSet.toString());
                    failedBeBankSet.clear();
                }
                pageNo++;
            } while (pageSize >= 10000);
        } catch (Exception e) {
            // An exception from a request, from parsing or from merging ends the paging; pages
            // saved earlier stay saved.
            logger.error(e);
            exceptionMsg.append(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        String resultMsg = null;

        // Unlike the old path, success is judged by the saved count, so a run whose pages held no
        // rows reports the up-to-date message with flag false.
        if (exceptionMsg.length() == 0) {
            if (successNum > 0) {
                resultMsg = String.format(ResManager.loadKDString("成功导入%s条数据。", "BeBankNameListPlugin_35", PROJECT_NAME), successNum);
                return Pair.of(exceptionMsg.toString(), Pair.of(Boolean.TRUE, resultMsg));
            } else {
                resultMsg = ResManager.loadKDString("当前已是最新数据。", "BeBankNameListPlugin_36", PROJECT_NAME);
                return Pair.of(exceptionMsg.toString(), Pair.of(Boolean.FALSE, resultMsg));
            }
        } else {
            if (successNum > 0) {
                resultMsg = String.format(ResManager.loadKDString("%s条记录完成在线更新，其它未更新数据存在异常。", "BeBankNameListPlugin_42", PROJECT_NAME), successNum);
            } else {
                resultMsg = ResManager.loadKDString("在线更新失败。", "BeBankNameListPlugin_44", PROJECT_NAME);
            }
            return Pair.of(exceptionMsg.toString(), Pair.of(Boolean.FALSE, resultMsg));
        }
    }

    /**
     * Queries the newest non-null onlineupdatetime among all bd_bebank records, sorted descending
     * with a limit of one, and formats it with DateUtils.getDateFormat. With no such record, the
     * fixed start 19700101 is sent.
     */
    private static String getStartDate() {
        DynamicObjectCollection onlineUpdateTimeDy = QueryServiceHelper.query("bd_bebank",
                "onlineupdatetime",
                new QFilter[]{new QFilter("onlineupdatetime", "is not null", null)},
                "onlineupdatetime desc",
                1);
        String defaultDate = "19700101";
        if (!ObjectUtils.isEmpty(onlineUpdateTimeDy)) {
            Date onlineUpdateTime = onlineUpdateTimeDy.get(0).getDate("onlineupdatetime");
            if (!ObjectUtils.isEmpty(onlineUpdateTime)) {
                return DateUtils.getDateFormat(onlineUpdateTime);
            }
        }
        return defaultDate;
    }

    /**
     * Resolves the row's city and province with the same three lookups as the old path and builds
     * one bd_bebank record. An existing union number gets a partial record under key
     * failUpdateRowList, for getObjWithDb to merge. A new one gets a full record with the given id
     * under key rowList. Every record gets onlineupdatetime, isoverdue and endlifecycle from this
     * row.
     */
    private static Map<String, DynamicObject> dealBeBankObj(BeBankParams beBankParams,
                                                            Map<String, Object> adminMap,
                                                            Map<Object, Object> provinceMap,
                                                            Set<String> numberSet,
                                                            Map<String, DynamicObject> bankMap, long id) {
        Map<String, DynamicObject> returnResult = new HashMap<>(2);
        DynamicObject countryObj = beBankParams.countryObj;
        long userId = beBankParams.userId;
        Date currTime = beBankParams.currTime;
        String unionNumber = beBankParams.unionNumber;
        String name = beBankParams.name;
        String bankCateName = beBankParams.bankCateName;
        String provinceStr = beBankParams.provinceStr; // 省
        String municipality = beBankParams.municipality; // 直辖市
        String provincetxt = beBankParams.provinceTxt;
        String citytxt = beBankParams.cityTxt;
        String isOverDue = beBankParams.isOverDue;
        Date endLifeCycle = beBankParams.endLifeCycle;

        //替换省市字段
        Object cityObj = getCity(adminMap, getAdminKey(provinceStr + SEPARATOR_LINE + municipality)); // 根据直辖市查省
        if (cityObj == null) {
            // 处理省市
            provinceStr = getAdmin(provinceStr);
            municipality = getAdmin(municipality);
            String replacedCityName = getCityName(provinceStr, municipality);// 根据映射表进行简称替换再检索一次
            if (replacedCityName != null) {
                cityObj = getCity(adminMap, replacedCityName);
            }
        }
        if (cityObj == null && municipality.endsWith("自治州")) {
            // 筛掉"自治州"，再检索一次
            municipality = municipality.substring(0, municipality.length() - 5);
            cityObj = getCity(adminMap, provinceStr, municipality);
        }

        Object provinceObj = null;
        if (cityObj != null) {
            provinceObj = provinceMap.get(((DynamicObject) cityObj).getPkValue());
        }
        DynamicObject bank = BusinessDataServiceHelper.newDynamicObject(ENTITY_BEBANK);
        // Existing branch: creator, createtime and status are not set here, and the raw texts are
        // set only when the stored record came from the cloud.
        if (numberSet.contains(unionNumber)) {
            bank.set("id", bankMap.get(unionNumber).get("id"));
            boolean isFromCloud = bankMap.get(unionNumber).getBoolean("isfromcloud");
            if (isFromCloud) {
                bank.set("provincetxt", provincetxt);
                bank.set("citytxt", citytxt);
                bank.set("isfromcloud", "1");
            }
            returnResult.put("failUpdateRowList", bank);
        } else {
            // 不存在则新增
            bank.set("id", id);
            bank.set("enable", 1);
            bank.set("createtime", currTime);
            bank.set("creator", userId);
            bank.set("status", "C");
            // 通过关联映射城市/省显示云星空提供的文本
            bank.set("provincetxt", provincetxt);
            bank.set("citytxt", citytxt);
            // 标记为云星空提供的数据
            bank.set("isfromcloud", "1");
            returnResult.put("rowList", bank);
        }
        bank.set("masterid", bank.get("id"));
        // Stamped on every record; getStartDate reads the newest value as the next run's start.
        bank.set("onlineupdatetime", currTime);
        bank.set("number", unionNumber);
        bank.set("union_number", unionNumber);
        bank.set("name", name);
        bank.set("country", countryObj);
        bank.set("modifier", userId);
        bank.set("modifytime", currTime);
        bank.set("bankcatename", bankCateName);
        bank.set("provincecloud", provincetxt);
        bank.set("citycloud", citytxt);
        // Left unset when unresolved. getObjWithDb copies only non-null values, so a null here
        // doesn't clear an existing record's stored city or province.
        if (null != provinceObj) {
            bank.set("province", provinceObj);
        }
        if (null != cityObj) {
            bank.set("city", cityObj);
        }
        bank.set("isoverdue", isOverDue);
        bank.set("endlifecycle", endLifeCycle);
        return returnResult;
    }

    /**
     * Sends a GET with the shared timeouts and returns only the first line of the UTF-8 body, or
     * null when the body is empty or the request fails. The trimmed bebankLoadParameter doubles as
     * a proxy spec: if it is non-empty and appears in the URL, an empty body or a
     * ClientProtocolException triggers one retry through getProxyHttpStr.
     */
    public static String getHttpResponStr(String url, Object bebankLoadParameter) {
        InputStream is = null;
        BufferedReader br = null;
        String content = null;
        // A null parameter becomes an empty string, which disables the proxy retry.
        String proxy = bebankLoadParameter == null ? "" : (String) bebankLoadParameter;
        proxy = proxy.trim();
        try {
            CloseableHttpClient httpClient = HttpClients.createDefault();
            logger.info("BeBankHelper getHttpResponStr reverseProxy url: " + url);
            HttpGet httpUrl = new HttpGet(url);
            httpUrl.setConfig(RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build());
            HttpResponse response = httpClient.execute(httpUrl);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            // Only the first line is read and returned; the caller parses that line alone as the
            // whole response.
            content = br.readLine();
            if (content == null && !proxy.isEmpty() && url.contains(proxy)) {
                content = getProxyHttpStr(url, proxy);
            }
        } catch (Exception ex) {
            logger.error("BeBankHelper getHttpResponStr exception: " + ex.getMessage() + " cause:" + ex.getCause());
            // Only a ClientProtocolException leads to the proxy retry; other exceptions, such as a
            // read timeout, return whatever was read, normally null.
            if (ex instanceof ClientProtocolException && content == null) {
                // 访问出错，尝试代理访问
                if (!proxy.isEmpty() && url.contains(proxy)) {
                    content = getProxyHttpStr(url, proxy);
                }
            }
        } finally {
            try {
                if (null != br) {
                    br.close();
                }
                if (null != is) {
                    is.close();
                }
            } catch (Exception ex) {
                logger.warn("BeBankHelper httpStream close exception: " + ex);
            }
        }
        return content;
    }

    /**
     * 将银企简称替换至省市级的标准简称
     *
     * @param provinceStr  省级简称
     * @param municipality 市级或直辖市简称
     * @return 返回替换后的银企简称
     */
    private static String getCityName(String provinceStr, String municipality) {
        // 下面存在一些接口简称跟行政区划简称不一致的情况的处理
        String replacedCityName = null;
        // The province checks come first: for these four municipalities the city text is ignored
        // and one fixed district key is returned. The later branches map variant or former city
        // names to a current province_city key, and any other name returns null, so the caller
        // skips that lookup.
        if ("重庆".equals(provinceStr)) {
            replacedCityName = "重庆_万州";
        } else if ("北京".equals(provinceStr)) {
            replacedCityName = "北京_海淀";
        } else if ("天津".equals(provinceStr)) {
            replacedCityName = "天津_南开";
        } else if ("上海".equals(provinceStr)) {
            replacedCityName = "上海_黄浦";
        } else if ("延边".equals(municipality)) {
            replacedCityName = "吉林_延边朝鲜族";
        } else if ("思茅".equals(municipality)) {
            replacedCityName = "云南_普洱";
        } else if ("巢湖".equals(municipality)) {
            replacedCityName = "安徽_合肥";
        } else if ("鹰谭".equals(municipality)) {
            replacedCityName = "江西_鹰潭";
        } else if ("襄樊".equals(municipality)) {
            replacedCityName = "湖北_襄阳";
        } else if ("吉首".equals(municipality)) {
            replacedCityName = "湖南_湘西";
        } else if ("株州".equals(municipality)) {
            replacedCityName = "湖南_株洲";
        } else if ("图木舒克".equals(municipality)) {
            replacedCityName = "新疆_图木舒";
        } else if ("莱芜".equals(municipality)) {
            replacedCityName = "山东_济南";
        }
        return replacedCityName; // 尝试替换简称
    }

    /**
     * 查询银行数据
     *
     * @param rowList 行号行名分页数据
     * @return 数据对象集合
     */
    private static List<DynamicObject> getObjWithDb(List<DynamicObject> rowList) {
        // An empty list is returned unchanged.
        if (rowList == null || rowList.size() < 1) {
            return rowList;
        }
        // All rows share one entity type, taken from the first row; the stored records are loaded
        // by the ids of the partial rows.
        MainEntityType entryType = EntityMetadataCache.getDataEntityType(rowList.get(0).getDataEntityType().getName());
        DynamicObject[] rowListFromDb = BusinessDataServiceHelper.load(rowList.stream()
                .map(o -> o.get("id"))
                .toArray(), entryType);

        // 结构转化为Map<ID, bd_bebank>
        Map<Object, DynamicObject> rowListFromDbMap = Arrays.stream(rowListFromDb)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        // Every field of the entity is checked, and a null value in the partial row leaves the
        // stored value untouched.
        Set<String> fields = entryType.getFields().keySet();
        // 更新rowListFromDb
        for (DynamicObject row : rowList) {
            // A partial row whose id isn't found in the database is dropped, because only loaded
            // records are returned.
            if (rowListFromDbMap.containsKey(row.get("id"))) {
                DynamicObject rowFromDb = rowListFromDbMap.get(row.get("id"));
                rowFromDb:
                for (String field : fields) {
                    // createtime is never copied, so an existing record keeps its original
                    // creation time.
                    if ("createtime".equals(field)) {
                        continue;
                    }
                    try {
                        Object updateObj = row.get(field);
                        if (updateObj != null) {
                            IDataEntityProperty property = entryType.getFields().get(field);
                            // An empty text value isn't copied either. continue rowFromDb only
                            // moves to the next field, because the label belongs to the field
                            // loop.
                            if (property instanceof TextProp) {
                                String updateStr = updateObj.toString();
                                if (updateStr.isEmpty()) {
                                    continue rowFromDb;
                                }
                            }
                            rowFromDb.set(field, updateObj);
                        }
                    } catch (Exception e) {
                        // A field that can't be read or set is logged and skipped; the rest of the
                        // row is still merged.
                        logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
                    }
                }
            }
        }

        // Returns the merged stored records in map order, not in the order of the input list.
        return rowListFromDbMap.values().stream().collect(Collectors.toList());
    }

    //region 3. fullname映射
    // 省市数据交叉关联

    private static final Map<String, String> provinceMapping = new HashMap<>();
    /**
     * City-level full names mapped to the short forms used in keys; getAdminKey consults them only
     * for the city part, before getAdmin runs.
     */
    private static final Map<String, String> cityMapping = new HashMap<>();

    static {
        // Filled once at class load and only read afterwards. The province entries give short
        // forms for the autonomous regions; the city entries cover autonomous prefectures and
        // counties, a forest district, renamed or merged areas, and districts with bracketed text.
        provinceMapping.put("内蒙古自治区", "内蒙古");
        provinceMapping.put("宁夏回族自治区", "宁夏");
        provinceMapping.put("广西壮族自治区", "广西");
        provinceMapping.put("新疆维吾尔自治区", "新疆");
        provinceMapping.put("西藏自治区", "西藏");
        cityMapping.put("大理白族自治州", "大理");
        cityMapping.put("德宏傣族景颇族自治州", "德宏");
        cityMapping.put("怒江傈僳族自治州", "怒江");
        cityMapping.put("文山壮族苗族自治州", "文山");
        cityMapping.put("楚雄彝族自治州", "楚雄");
        cityMapping.put("红河哈尼族彝族自治州", "红河");
        cityMapping.put("西双版纳傣族自治州", "西双版纳");
        cityMapping.put("迪庆藏族自治州", "迪庆");
        cityMapping.put("延边朝鲜族自治州", "延边朝鲜族");
        cityMapping.put("凉山彝族自治州", "凉山");
        cityMapping.put("甘孜藏族自治州", "甘孜");
        cityMapping.put("阿坝藏族羌族自治州", "阿坝");
        cityMapping.put("恩施土家族苗族自治州", "恩施");
        cityMapping.put("临夏回族自治州", "临夏");
        cityMapping.put("甘南藏族自治州", "甘南");
        cityMapping.put("黔东南苗族侗族自治州", "黔东南");
        cityMapping.put("黔南布依族苗族自治州", "黔南");
        cityMapping.put("黔西南布依族苗族自治州", "黔西南");
        cityMapping.put("神农架林区", "神农架");
        cityMapping.put("伊犁哈萨克自治州", "伊犁");
        cityMapping.put("博尔塔拉蒙古自治州", "博尔塔拉");
        cityMapping.put("巴音郭楞蒙古自治州", "巴音郭楞");
        cityMapping.put("昌吉回族自治州", "昌吉");
        cityMapping.put("果洛藏族自治州", "果洛");
        cityMapping.put("海北藏族自治州", "海北");
        cityMapping.put("海西蒙古族藏族自治州", "海西");
        cityMapping.put("玉树藏族自治州", "玉树");
        cityMapping.put("黄南藏族自治州", "黄南");
        cityMapping.put("海南藏族自治州", "海南藏族");
        cityMapping.put("克孜勒苏柯尔克孜自治州", "克孜勒苏柯尔克孜");
        cityMapping.put("湘西土家族苗族自治州", "湘西");
        cityMapping.put("樟木口岸镇", "日喀则");
        cityMapping.put("临夏县", "临夏");
        cityMapping.put("蓟州区", "蓟县");
        cityMapping.put("图木舒克市", "图木舒");
        // These three districts share one short name, so all three resolve to the same key.
        cityMapping.put("塘沽区（滨海新区）", "滨海新区");
        cityMapping.put("汉沽区（滨海新区）", "滨海新区");
        cityMapping.put("大港区（滨海新区）", "滨海新区");

        cityMapping.put("白沙黎族自治县", "白沙");
        cityMapping.put("保亭黎族苗族自治县", "保亭");
        cityMapping.put("昌江黎族自治县", "昌江");
        cityMapping.put("乐东黎族自治县", "乐东");
        cityMapping.put("陵水黎族自治县", "陵水");
        cityMapping.put("彭水苗族土家族自治县", "彭水");
        cityMapping.put("琼中黎族苗族自治县", "琼中");
        cityMapping.put("石柱土家族自治县", "石柱");
        cityMapping.put("秀山土家族苗族自治县", "秀山");
        cityMapping.put("酉阳土家族苗族自治县", "酉阳");
    }

    /**
     * Strips one administrative suffix: 地区 (two characters), then 省, 市 or 盟, and, for names longer
     * than two characters, 州, 县 or 区. Autonomous prefectures and counties, and names ending in 新区
     * or 林区, come back unchanged with an info log, so they match only through the mapping tables.
     * Examples: 湖北省 gives 湖北 and 杭州市 gives 杭州, while the two-character 徐州 stays as it is.
     */
    private static String getAdmin(String adminName) {
        if (adminName.endsWith("地区")) {
            adminName = adminName.substring(0, adminName.length() - 2);
        } else if (adminName.endsWith("省") ||
                adminName.endsWith("市") ||
                adminName.endsWith("盟")) {
            adminName = adminName.substring(0, adminName.length() - 1);
        } else if (adminName.length() > 2) {
            if (adminName.endsWith("州")) {
                if (adminName.endsWith("自治州")) {
                    logger.info("存在未映射简称的自治州，名称为：" + adminName + "，如要关联请全文匹配");
                } else {
                    adminName = adminName.substring(0, adminName.length() - 1);
                }
            } else if (adminName.endsWith("县")) {
                if (adminName.endsWith("自治县")) {
                    logger.info("存在未映射简称的自治县，名称为：" + adminName + "，如要关联请全文匹配");
                } else {
                    adminName = adminName.substring(0, adminName.length() - 1);
                }

            } else if (adminName.endsWith("区")) {
                // 尝试剥离"区"字后再匹配一遍
                if (adminName.endsWith("新区") || adminName.endsWith("林区")) {
                    logger.info("存在未映射简称的区，名称为：" + adminName + "，如要关联请全文匹配");
                } else {
                    adminName = adminName.substring(0, adminName.length() - 1);
                }
            }
        }
        return adminName;
    }
    //endregion

    private static String getAdminKey(String adminFullName) {
        String[] adminArr;
        // Splits on an underscore or, failing that, on a dot; a name with neither, or with only
        // one part, is returned unchanged. Only the first two parts are used, each mapped through
        // the tables and then shortened by getAdmin.
        if (adminFullName.contains(SEPARATOR_LINE)) {
            adminArr = adminFullName.split(SEPARATOR_LINE);
        } else {
            if (!adminFullName.contains(".")) {
                return adminFullName;
            }
            adminArr = adminFullName.split(SEPARATOR_DOT);
        }
        if (adminArr.length < 2) {
            return adminFullName;
        }

        String province = adminArr[0];
        String city = adminArr[1];

        // 判断是否需要替换成简称
        String replacedProvince = provinceMapping.get(province);
        String replacedCity = cityMapping.get(city);
        if (replacedProvince != null) {
            province = replacedProvince;
        }
        if (replacedCity != null) {
            city = replacedCity;
        }
        // getAdmin runs after the table lookup, so a mapped short name such as 延边朝鲜族 passes
        // through unchanged, because it ends in none of the stripped suffixes.
        city = getAdmin(city);
        province = getAdmin(province);
        return province + SEPARATOR_LINE + city;
    }

    /**
     * Joins the two parts with the underscore without normalizing them.
     */
    private static Object getCity(Map<String, Object> adminMap, String provinceStr, String municipality) {
        // 获取组合key
        return getCity(adminMap, provinceStr + SEPARATOR_LINE + municipality);
    }

    /**
     * Plain map lookup; returns null when no enabled level-2 division has this key.
     */
    private static Object getCity(Map<String, Object> adminMap, String fullNameStr) {
        return adminMap.get(fullNameStr);
    }

    /**
     * 代理访问银企接口
     *
     * @param url   下载链接
     * @param proxy 代理地址
     * @return 结果字符串
     */
    private static String getProxyHttpStr(String url, String proxy) {
        InputStream is = null;
        BufferedReader br = null;
        String content = null;
        try {
            // Runs only when the proxy text is non-empty and occurs in the URL; otherwise it
            // returns null.
            if (!proxy.isEmpty() && url.contains(proxy)) {
                CloseableHttpClient httpClient = HttpClients.createDefault();
                // The port defaults to 8080. The proxy text is split on colons: exactly two parts
                // give host and port, so proxyhost:3128 gives proxyhost and 3128. Any other count,
                // such as a value with a scheme that splits into three parts, is used whole as the
                // host. A non-numeric port throws and ends in the catch below.
                Integer port = 8080;
                String host = proxy;
                String[] split = proxy.split(":");
                if (split.length == 2) {
                    host = split[0];
                    port = Integer.parseInt(split[1]);
                }
                logger.info("BeBankHelper getHttpResponStr httpProxy host: " + host + " port: " + port);
                // The proxy text in the URL is replaced by the default service host, so the
                // request targets that host through the proxy.
                url = url.replaceFirst(proxy, BEBANK_HOST);
                //依次是代理地址，代理端口号
                HttpHost httpProxy = new HttpHost(host, port);
                httpClient = new DefaultHttpClient();
                // The proxy is set as the client's default route, so this GET goes through host
                // and port.
                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpProxy);
                HttpGet httpUrl = new HttpGet(url);
                httpUrl.setConfig(RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build());
                HttpResponse response = httpClient.execute(httpUrl);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
                br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                // As in getHttpResponStr, only the first body line is returned.
                content = br.readLine();
            }
        } catch (Exception e) {
            // Failures are only logged; the caller gets null or whatever was read.
            logger.error("BeBankHelper getProxyHttpStr exception: " + e.getMessage() + " cause:" + e.getCause());
        } finally {
            try {
                if (null != br) {
                    br.close();
                }
                if (null != is) {
                    is.close();
                }
            } catch (Exception e) {
                logger.warn("BeBankHelper httpStream close exception: " + e);
            }
        }
        return content;
    }
}
