// Stand-in of the host platform API: system parameters, read from the settings in Settings.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.stub.Settings;

public final class SystemParamServiceHelper {

    public static Object getPublicParameter(String key) {
        return Settings.PUBLIC_PARAMS.get(key);
    }

    public static Object getBillParameter(String formId, String key) {
        Map<String, Object> params = Settings.BILL_PARAMS.get(formId);
        return params == null ? null : params.get(key);
    }
}
