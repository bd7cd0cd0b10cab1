// Stand-in of the host platform API: import plug-in: saves the imported rows through the save operation, resolving base-data values given by number.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

public class BatchImportPlugin {
    private String billFormId;

    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }

    /** Entry of the host: hands the rows to save. */
    public ApiResult importData(List<ImportBillData> rows, ImportLogger logger) { return save(rows, logger); }

    protected boolean isForceBatch() { return false; }

    /**
     * Fills each row into a new record of the form (its plug-ins get createNewData, beforeImportData, afterImportData with
     * the row's data and "rowNum"; an entry is a JSON array of rows) and runs the entity's save operation on the accepted
     * records. A row naming an unknown field or base-data number, cancelled by a plug-in or refused by the operation
     * fails and is logged.
     */
    protected ApiResult save(List<ImportBillData> rows, ImportLogger logger) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(billFormId);
        List<DynamicObject> ok = new ArrayList<>();
        List<ImportBillData> okRows = new ArrayList<>();
        for (ImportBillData row : rows) {
            FormShowParameter fp = new FormShowParameter();
            fp.setFormId(billFormId);
            FormView view = FormView.show(fp, null);
            Host.VIEWS.remove(view.getPageId());
            JSONObject src = new JSONObject(new LinkedHashMap<>(row.getData()));
            src.put("rowNum", row.getStartIndex());
            view.fire(pl -> pl.beforeImportData(new BeforeImportDataEventArgs(src)));
            DynamicObject o = view.getModel().getDataEntity();
            String error = fill(o, type, row.getData());
            ImportDataEventArgs ie = new ImportDataEventArgs(src);
            if (error == null) view.fire(pl -> pl.afterImportData(ie));
            if (ie.isCancel()) error = String.join(" ", ie.getCancelMessages());
            if (error == null) {
                ok.add(o);
                okRows.add(row);
            } else {
                logger.log(row.getStartIndex(), error);
                logger.fail();
            }
        }
        OperationResult r = Host.operate("save", billFormId, ok.toArray(new DynamicObject[0]));
        r.getAllErrorInfo().forEach(e -> logger.log(okRows.get(e.getDataEntityIndex()).getStartIndex(), e.getMessage()));
        ok.stream().filter(o -> !r.getSuccessPkIds().contains(o.getPkValue())).forEach(o -> logger.fail());
        return new ApiResult(true, r.getSuccessPkIds());
    }

    /** Sets the values on a record, entry rows included; the last error, or null. */
    private static String fill(DynamicObject o, DynamicObjectType type, JSONObject values) {
        String error = null;
        for (String key : values.keySet()) {
            IDataEntityProperty p = type.findProperty(key);
            Object v = values.get(key);
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp) && v instanceof JSONArray) {
                for (Object r : (JSONArray) v) {
                    String e = fill(o.getDynamicObjectCollection(key).addNew(), ((EntryProp) p).getDynamicCollectionItemPropertyType(), (JSONObject) r);
                    if (e != null) error = e;
                }
            } else if (p instanceof BasedataProp && v instanceof JSONObject) {
                String number = ((JSONObject) v).getString("number");
                DynamicObject ref = QueryServiceHelper.queryOne(((BasedataProp) p).getBaseEntityId(), "id",
                        new QFilter[] {new QFilter("number", "=", number)});
                if (ref == null) error = key + ": no " + ((BasedataProp) p).getBaseEntityId() + " numbered " + number;
                else o.set(key, ref.get("id"));
            } else if (p == null) error = "no field " + key;
            else o.set(key, v);
        }
        return error;
    }
}
