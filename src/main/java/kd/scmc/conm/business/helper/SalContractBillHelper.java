/*
 * Builds the field-name context for a sales contract's receipt plan entry. The field names are the
 * same as for the purchase contract's payment plan.
 */
package kd.scmc.conm.business.helper;

import kd.mpscmm.msbd.common.context.CommonContext;

/**
 * 销售合同助手
 */
public class SalContractBillHelper {

    /**
     * 收款计划的字段上下文
     */
    public static CommonContext getPayPlanCommonText(String entityKey) {
        return new CommonContext(entityKey, "payentry", "payamount", "payrate", "totalallamount", "payentrychangetype");
    }
}
