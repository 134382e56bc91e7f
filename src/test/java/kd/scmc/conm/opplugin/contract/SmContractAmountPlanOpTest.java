/*
 * Runs PmContractAmountPlanOpTest.runPlans with conm_salcontract and SmContractAmountPlanOp, so
 * the same three plans are checked as receipt plans. Contract 1, at 60+30 against 100, is the only
 * one refused, with the receipt-plan message.
 */
package kd.scmc.conm.opplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class SmContractAmountPlanOpTest extends JobTest {

    @Test
    void receiptPlanTotalMustMatchContractTotal() {
        JsonNode out = PmContractAmountPlanOpTest.runPlans("conm_salcontract", SmContractAmountPlanOp.class);
        assertEquals(List.of(2L, 3L), success(out));
        assertEquals(List.of("收款计划金额合计不等于价税合计。"), errors(out));
    }
}
