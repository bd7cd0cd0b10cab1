// Stand-in of the host platform API: what to open: form id, custom params, status, style, parent page, close callback, extra plug-ins.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId, parentPageId;
    private Map<String, Object> customParams = new HashMap<>();
    private OperationStatus status;
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private final List<String> custPlugins = new ArrayList<>();

    public static FormShowParameter createFormShowParameter(Map<String, Object> param) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId((String) param.get("formId"));
        return p;
    }

    public String getFormId() { return formId; }

    public void setFormId(String formId) { this.formId = formId; }

    /**
     * Drops the caption, unlike the platform class, which keeps it.
     */
    public void setCaption(String caption) { }

    /**
     * Ignored here; the platform class records the title flag.
     */
    public void setShowTitle(boolean showTitle) { }

    public Object getCustomParam(String key) { return customParams.get(key); }

    public void setCustomParam(String key, Object value) { customParams.put(key, value); }

    public Map<String, Object> getCustomParams() { return customParams; }

    public void setCustomParams(Map<String, Object> customParams) { this.customParams = customParams; }

    public OperationStatus getStatus() { return status; }

    public void setStatus(OperationStatus status) { this.status = status; }

    public OpenStyle getOpenStyle() { return openStyle; }

    public CloseCallBack getCloseCallBack() { return closeCallBack; }

    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }

    public String getParentPageId() { return parentPageId; }

    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }

    /**
     * Drops the page id, which the platform class keeps.
     */
    public void setPageId(String pageId) { }

    public void addCustPlugin(String className) { custPlugins.add(className); }

    public List<String> getCustPlugins() { return custPlugins; }
}
