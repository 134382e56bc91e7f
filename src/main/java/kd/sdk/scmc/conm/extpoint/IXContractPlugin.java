/*
 * Extension point for contract changes. Implementations sync the source contract status on
 * activation and may turn off per-row quantity checks.
 */
package kd.sdk.scmc.conm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合同变更扩展点
 */
public interface IXContractPlugin {

    /**
     * 变更生效时同步原合同状态
     */
    boolean activeSynContractStatus(DynamicObject[] srcBills, DynamicObject[] xBills);

    /**
     * 变更提交时是否校验第 rowIndex 行的数量比较，默认校验
     */
    default boolean isCheckEntryQtyCompare(DynamicObject xBill, int rowIndex) {
        // Implementations can override this to skip the check for chosen rows.
        return true;
    }
}
