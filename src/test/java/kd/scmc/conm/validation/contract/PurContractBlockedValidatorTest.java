/*
 * Binds PurContractBlockedValidator to submit and checks the frozen-supplier refusal and the rules
 * for types with costexpense and conmprop A.
 */
package kd.scmc.conm.validation.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class PurContractBlockedValidatorTest extends JobTest {

    @Test
    void frozenSupplierAndCostExpenseRules() {
        String cost = "type:{costexpense:true,conmprop:'A'}";
        JsonNode out = run("{" + bindValidator("conm_purcontract", "submit", PurContractBlockedValidator.class, "") + ","
                + "data:{conm_purcontract:[{id:1,billno:'PC-1',supplier:{id:10,number:'S1',purchasehold:true}},"
                + "{id:2," + cost + ",billentry:[{billentrychangetype:'B'}]},"
                + "{id:3," + cost + ",payentry:[{}],billentry:[{billentrychangetype:'A'},{billentrychangetype:'B'}]},"
                + "{id:4,type:{conmprop:'A'},billentry:[{billentrychangetype:'B'}]}]},"
                + "run:{entity:'conm_purcontract',operation:'submit',ids:[1,2,3,4]}}");
        // Bill 1 fails on its purchasehold supplier; bill 2, with no payentry, gets both the
        // payment-plan and the row-1 settlement-org message; bill 3, with a payentry row, and bill
        // 4, whose type lacks costexpense, pass.
        assertEquals(List.of(3L, 4L), success(out));
        assertEquals(List.of("合同编号“PC-1”的订货供应商“S1”为“采购冻结”状态，不允许提交。", "请录入付款计划。",
                "请在物料明细第1行录入结算组织。"), errors(out));
    }
}
