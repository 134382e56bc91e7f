/*
 * On contract deletion, records for each contract which entries it drew from pm_purapplybill and
 * which org it belongs to. Both are stored as JSON in operation variables before the transaction
 * executes. No validators are added.
 */
package kd.scmc.conm.opplugin.contract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * @Description 合同删除 操作插件
 *
 */
public class PmContractDeleteOp extends AbstractOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billentry");
        e.getFieldKeys().add("srcbillentity");
        e.getFieldKeys().add("srcbillentryid");
        e.getFieldKeys().add("org");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 删除不做校验
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        setOperateVariables(e);
    }

    /**
     * @Description 设置操作变量：按合同记录来源采购申请分录ID和组织
     *
     */
    private void setOperateVariables(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Both maps are keyed by contract id. A contract with no pm_purapplybill-sourced entries
        // still gets an entry, with an empty list.
        HashMap<Long, List<String>> reqIdMap = new HashMap<>(8);
        HashMap<Long, String> orgMap = new HashMap<>(8);
        for(DynamicObject entity : dataEntities) {
            DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection("billentry");
            ArrayList<String> applyIdList = new ArrayList<>(8);
            for(DynamicObject entry : entryEntity) {
                String srcBillEntity = entry.getString("srcbillentity");
                if("pm_purapplybill".equals(srcBillEntity)) {
                    // Entry ids are kept as strings. For example, contract 100 with entries
                    // sourced from pm_purapplybill entries 11 and 12, plus one entry from another
                    // entity, maps to {100:["11","12"]}.
                    applyIdList.add(entry.getString("srcbillentryid"));
                }
            }
            reqIdMap.put(entity.getLong("id"),applyIdList);
            orgMap.put(entity.getLong("id"),entity.getString("org.id"));
        }
        // The maps are serialized to JSON strings and stored under the variable names reqids and
        // reqorgs.
        this.operateOption.setVariableValue("reqids", SerializationUtils.toJsonString(reqIdMap));
        this.operateOption.setVariableValue("reqorgs", SerializationUtils.toJsonString(orgMap));
    }
}
