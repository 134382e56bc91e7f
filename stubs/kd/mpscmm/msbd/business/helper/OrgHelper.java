// Stand-in for the base-data module kd.mpscmm (not product code): org relations (bos_org_biz) of
// an org by view type.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class OrgHelper {

    /**
     * The org itself and the orgs on the given side ("fromorg" or "toorg") of relations whose other
     * side is the org; a blank view type matches any.
     */
    public static List<Long> getOrgRelationIncludeSelf(Long orgId, String fromViewType, String toViewType,
            String direction) {
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("fromorg".equals(direction) ? "toorg" : "fromorg", "=", orgId));
        if (!StringUtils.isBlank(fromViewType)) {
            filters.add(new QFilter("fromviewtype", "=", fromViewType));
        }
        if (!StringUtils.isBlank(toViewType)) {
            filters.add(new QFilter("toviewtype", "=", toViewType));
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_org_biz", direction, filters.toArray(new QFilter[0]))) {
            Long id = row.getLong(direction);
            if (!orgIds.contains(id)) {
                orgIds.add(id);
            }
        }
        return orgIds;
    }
}
