// Stand-in for the base-data module kd.mpscmm (not product code): builds application log entries
// and hands them to the host's log.
package kd.mpscmm.msbd.business.helper;

import java.util.Date;
import java.util.List;

import host.Store;
import kd.bos.log.api.AppLogInfo;

public class OperateLogHelper {

    public static AppLogInfo buildAppLogInfo(Long userId, String appId, String entityName, Long orgId, Date opTime,
            String opName, String opDescription) {
        return new AppLogInfo(userId, appId, entityName, orgId, opTime, opName, opDescription);
    }

    public static void saveAppLog(List<AppLogInfo> logs) {
        Store.APP_LOGS.addAll(logs);
    }
}
