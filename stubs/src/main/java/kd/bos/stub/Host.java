// Stand-in of the host platform API: test-facing entry of the form host (open views, reset, import).
package kd.bos.stub;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.mvc.form.FormView;

/**
 * Tests drive plug-ins through the views the host builds from metadata (src/main/resources/metadata/<id>.json).
 * <pre>
 * &#64;BeforeEach: Host.reset();                         // empty store + preset rows, default settings, no views
 * FormView v = Host.open(showParameter);               // BaseShowParameter/BillShowParameter (setPkId: load a record),
 *                                                      // FormShowParameter, ListShowParameter (setBillFormId) -> ListView
 * FormView (kd.bos.mvc.form) actions:
 *   v.getModel().setValue(key, value[, row])           // fires propertyChanged (outside beginInit/endInit)
 *   v.click(controlKey); v.itemClick(toolbarKey, itemKey)   // item bound in metadata "items" also runs its operation
 *   OperationResult r = v.invokeOperation(opKey)       // type from metadata "operations" (else the key): save, delete,
 *                                                      // donothing, copy (child form), refresh (lists rebind:
 *                                                      // before/afterBindData), close, new (lists);
 *                                                      // cancelled in beforeDoOperation: not success, no errors
 *   v.answerConfirm(MessageBoxResult.Yes)              // latest confirm with a callback
 *   ListView f7 = v.openF7(fieldKey)                   // closing f7 with selected rows sets the field
 *   v.expandNode(treeKey, nodeId); v.checkNode(treeKey, nodeId, checked)
 *   ((TreeView) v.getControl(k)).selectNodes(ids...); ((EntryGrid) v.getControl(k)).selectRows(rows...);
 *   ((Tab) v.getControl(k)).activeTab(pageKey) (before: the first page a form was shown into); ((FilterGrid) v.getControl(k)).SetValue(condition); v.close()
 * ListView (kd.bos.mvc.list) actions: selectRows(pks...), selectNode(id) (tree lists; "new" opens under it), rowClick(i), rowDoubleClick(i), hyperLinkClick(field, i),
 *   setControlFilter(field, values...), refresh(), export(), filterColumnSetFilter(field), filterContainerF7(field)
 * Read-backs: getTips(), getErrors() (also operation errors), getSuccesses(), getConfirms(), getShownViews(),
 *   getReturnData(), isClosed(), isEnabled(key), isVisible(key), getPageCache(), getModel(), getPlugins();
 *   lists: getRows(), getColumns(), getCellValue(i, fieldKey), getSelectedRows(), getTreeModel().getNodes()
 * Operation service: Host.operate(opKey, entityId, records...) runs an operation on records as one batch (no form events).
 * Import: Host.importRows(formId, logger, rows...) through the "importPlugin" of the form's metadata; the accepted rows
 * are saved by the entity's save operation (its plug-ins and validators).
 * </pre>
 */
public final class Host {
    /** Open views by page id. */
    public static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    public static void reset() {
        Store.reset();
        Settings.reset();
        VIEWS.clear();
    }

    /** Opens a root form or list and returns its view (FormView or ListView). */
    @SuppressWarnings("unchecked")
    public static <T extends IFormView> T open(FormShowParameter p) {
        return (T) FormView.show(p, null);
    }

    /** Runs an operation (e.g. "save") of an entity on these records as one batch, with its plug-ins and validators. */
    public static OperationResult operate(String opKey, String entityId, DynamicObject... data) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(entityId);
        FormView v = FormView.show(p, null);
        VIEWS.remove(v.getPageId());
        return v.operate(opKey, data);
    }

    /** Imports rows (JSON of field values; base data as {"number": ...}; an entry as an array of rows) into the entity of a form. */
    public static ApiResult importRows(String formId, ImportLogger logger, JSONObject... rows) {
        JSONObject meta = Meta.get(formId);
        String cls = meta == null ? null : meta.getString("importPlugin");
        BatchImportPlugin p;
        try {
            p = cls == null ? new BatchImportPlugin() : (BatchImportPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        p.setBillFormId(formId);
        List<ImportBillData> data = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) data.add(new ImportBillData(rows[i], i + 1));
        return p.importData(data, logger);
    }
}
