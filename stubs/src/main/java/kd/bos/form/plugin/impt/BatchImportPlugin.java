// Stand-in of the host platform API: import plug-in: saves the imported rows, resolving base-data values given by number.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

public class BatchImportPlugin {
    private String billFormId;

    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }

    /** Entry of the host: hands the rows to save. */
    public ApiResult importData(List<ImportBillData> rows, ImportLogger logger) { return save(rows, logger); }

    protected boolean isForceBatch() { return false; }

    /**
     * Fills each row into a new record of the form (its plug-ins get createNewData, beforeImportData, afterImportData with
     * the row's data and "rowNum") and saves it; a row naming an unknown field or base-data number, or cancelled by a
     * plug-in, fails and is logged.
     */
    protected ApiResult save(List<ImportBillData> rows, ImportLogger logger) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(billFormId);
        List<DynamicObject> ok = new ArrayList<>();
        for (ImportBillData row : rows) {
            FormShowParameter fp = new FormShowParameter();
            fp.setFormId(billFormId);
            FormView view = FormView.show(fp, null);
            Host.VIEWS.remove(view.getPageId());
            JSONObject src = new JSONObject(new LinkedHashMap<>(row.getData()));
            src.put("rowNum", row.getStartIndex());
            view.fire(pl -> pl.beforeImportData(new BeforeImportDataEventArgs(src)));
            DynamicObject o = view.getModel().getDataEntity();
            String error = null;
            for (String key : row.getData().keySet()) {
                IDataEntityProperty p = type.getFields().get(key);
                Object v = row.getData().get(key);
                if (p instanceof BasedataProp && v instanceof JSONObject) {
                    String number = ((JSONObject) v).getString("number");
                    DynamicObject ref = QueryServiceHelper.queryOne(((BasedataProp) p).getBaseEntityId(), "id",
                            new QFilter[] {new QFilter("number", "=", number)});
                    if (ref == null) error = key + ": no " + ((BasedataProp) p).getBaseEntityId() + " numbered " + number;
                    else o.set(key, ref.get("id"));
                } else if (p == null) error = "no field " + key;
                else o.set(key, v);
            }
            ImportDataEventArgs ie = new ImportDataEventArgs(src);
            if (error == null) view.fire(pl -> pl.afterImportData(ie));
            if (ie.isCancel()) error = String.join(" ", ie.getCancelMessages());
            if (error == null) ok.add(o);
            else {
                logger.log(row.getStartIndex(), error);
                logger.fail();
            }
        }
        SaveServiceHelper.save(ok.toArray(new DynamicObject[0]));
        List<Object> pks = new ArrayList<>();
        ok.forEach(o -> pks.add(o.getPkValue()));
        return new ApiResult(true, pks);
    }
}
