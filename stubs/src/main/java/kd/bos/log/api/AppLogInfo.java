// Stand-in of the host platform API: one entry of the operation log.
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {

    private String opDescription;

    public void setUserID(Long userID) { }
    public void setOrgID(Long orgID) { }
    public void setOpTime(Date opTime) { }
    public void setBizObjID(String bizObjID) { }
    public void setOpName(String opName) { }
    public String getOpDescription() { return opDescription; }
    public void setOpDescription(String opDescription) { this.opDescription = opDescription; }
}
