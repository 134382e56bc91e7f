// Stand-in for the host platform (not product code): one entry of the application operation log.
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {

    private final Long userId;
    private final String appId;
    private final String bizObjId;
    private final Long orgId;
    private final Date opTime;
    private final String opName;
    private final String opDescription;

    public AppLogInfo(Long userId, String appId, String bizObjId, Long orgId, Date opTime, String opName,
            String opDescription) {
        this.userId = userId;
        this.appId = appId;
        this.bizObjId = bizObjId;
        this.orgId = orgId;
        this.opTime = opTime;
        this.opName = opName;
        this.opDescription = opDescription;
    }

    public Long getUserId() {
        return userId;
    }

    public String getAppId() {
        return appId;
    }

    /** The entity the entry is about. */
    public String getBizObjId() {
        return bizObjId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Date getOpTime() {
        return opTime;
    }

    public String getOpName() {
        return opName;
    }

    public String getOpDescription() {
        return opDescription;
    }
}
