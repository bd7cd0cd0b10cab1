/*
 * Fills an AppLogInfo from the request context, the clock and the view's entity id, taking only
 * the org, operation name and description from the caller.
 */
package kd.bd.assistant.plugin.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;

/**
 * 操作日志工具
 */
public class LogUtils {

    /**
     * 生成当前用户在该页面上的一条操作日志，由调用方交给日志服务
     *
     * @param desc   操作描述
     * @param orgId  组织
     * @param opName 操作名称
     * @param view   页面，业务对象取其实体
     */
    public static AppLogInfo recordLogInfo(String desc, long orgId, String opName, IFormView view) {
        AppLogInfo logInfo = new AppLogInfo();
        // Reads the user from the current thread's RequestContext, so one must be set when this
        // runs.
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setOrgID(orgId);
        logInfo.setOpTime(new Date());
        logInfo.setBizObjID(view.getEntityId());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(desc);
        return logInfo;
    }
}
