/*
 * Tells whether the change model behind a change bill entity allows cancelling rows, by reading
 * the rowcancel flag from the model that the change-model helper returns.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;

/**
 * 变更单助手
 */
public class XContractHelper {

    /**
     * 变更单实体的变更模型是否启用行取消（rowcancel）；没有变更模型时为 FALSE
     */
    public static Boolean isRowCancel(String entityName) {
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(entityName);
        return Boolean.valueOf(changeModel != null && changeModel.getBoolean("rowcancel"));
    }
}
