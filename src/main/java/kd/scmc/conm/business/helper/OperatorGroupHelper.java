/*
 * Finds the business groups that a user belongs to in one organisation by querying group ids
 * filtered on creating organisation, group type and the group's operator entry rows.
 */
package kd.scmc.conm.business.helper;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务组助手
 */
public class OperatorGroupHelper {

    /**
     * 组织下该类型、含该用户有效业务员行的业务组id
     */
    public static ArrayList<Long> getOperatorGroupByUser(Long orgId, Long userId, String groupType) {
        // All four conditions are joined with AND. When no group matches, the result is an empty
        // list, not null.
        QFilter filter = new QFilter("createorg", "=", orgId)
                .and(new QFilter("operatorgrouptype", "=", groupType))
                .and(new QFilter("entryentity.operator", "=", userId))
                .and(new QFilter("entryentity.invalid", "!=", true));
        ArrayList<Long> groupIds = new ArrayList<>(8);
        for (DynamicObject group : QueryServiceHelper.query("bd_operatorgroup", "id", filter.toArray())) {
            groupIds.add(group.getLong("id"));
        }
        return groupIds;
    }
}
