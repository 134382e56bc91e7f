// Stand-in for the host platform (not product code): application parameters per organization, from
// the input's "appParameters"; null where the organization has not set the parameter.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import host.Store;

public class SystemParamServiceHelper {

    public static Object loadAppParameter(String appNumber, String viewType, Long orgId, String paramKey) {
        Map<String, Object> parameters = Store.APP_PARAMETERS.get(String.valueOf(orgId));
        return parameters == null ? null : parameters.get(paramKey);
    }
}
