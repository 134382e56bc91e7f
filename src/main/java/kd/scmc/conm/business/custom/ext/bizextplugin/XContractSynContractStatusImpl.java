/*
 * Default hook for when contract changes take effect. It only rewrites the source contracts held
 * in memory and never reads xBills, so saving the source contracts is left to the caller.
 */
package kd.scmc.conm.business.custom.ext.bizextplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.conm.enums.BizChangeStatusEnum;
import kd.sdk.scmc.conm.extpoint.IXContractPlugin;

/**
 * 变更生效时同步原合同的变更状态（默认实现）
 */
public class XContractSynContractStatusImpl implements IXContractPlugin {

    /**
     * 变更中的原合同改为已变更
     */
    @Override
    public boolean activeSynContractStatus(DynamicObject[] srcBills, DynamicObject[] xBills) {
        for (DynamicObject srcBill : srcBills) {
            // Source contracts with any other change status are left as they are.
            if (BizChangeStatusEnum.CHANGING.getValue().equals(srcBill.getString("changestatus"))) {
                srcBill.set("changestatus", BizChangeStatusEnum.CHANGED.getValue());
            }
        }
        // Returns true even when the array is empty or no contract was changing.
        return true;
    }
}
