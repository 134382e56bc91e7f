/*
 * Builds the field-name context for a purchase contract's payment plan entry, bound to the given
 * entity key.
 */
package kd.scmc.conm.business.helper;

import kd.mpscmm.msbd.common.context.CommonContext;

/**
 * 采购合同助手
 */
public class PurContractBillHelper {

    /**
     * 付款计划的字段上下文
     */
    public static CommonContext getPayPlanCommonText(String entityKey) {
        return new CommonContext(entityKey, "payentry", "payamount", "payrate", "totalallamount", "payentrychangetype");
    }
}
