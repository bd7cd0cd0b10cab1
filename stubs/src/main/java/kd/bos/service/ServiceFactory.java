// Stand-in of the host platform API: hands out host services (the log service keeps logs in Settings.LOGS).
package kd.bos.service;

import kd.bos.log.api.ILogService;
import kd.bos.stub.Settings;

public final class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return type.cast((ILogService) Settings.LOGS::add);
        }
        throw new IllegalArgumentException("No host service " + type.getName());
    }
}
