/*
 * Reads organisation-level parameters through the system parameter service. It either reads one
 * organisation for the conm app or reads a batch for any app and view type.
 */
package kd.scmc.conm.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数助手
 */
public class AppParameterHelper {

    private static final String APP_NUMBER = "conm";

    private static final String VIEW_TYPE = "15";

    /**
     * 合同应用（conm）中组织的参数值，未设置时为 null
     */
    public static Object getAppParameterByFormId(String formId, Long orgId, String paramKey) {
        // formId is not used here, because the app number and view type are fixed by the two
        // constants.
        return SystemParamServiceHelper.loadAppParameter(APP_NUMBER, VIEW_TYPE, orgId, paramKey);
    }

    /**
     * 批量取组织的参数值，按组织id字符串为键；未设置的为 FALSE
     */
    public static Map<String, Object> batchGetAppParameter(String appNumber, String viewType, List<Long> orgIds,
            String paramKey) {
        Map<String, Object> params = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            Object value = SystemParamServiceHelper.loadAppParameter(appNumber, viewType, orgId, paramKey);
            // Keys are the string form of each id. Duplicate ids share one key, so the map holds
            // one entry per distinct id.
            params.put(String.valueOf(orgId), value == null ? Boolean.FALSE : value);
        }
        return params;
    }
}
