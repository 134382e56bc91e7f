/*
 * Checks that checkplan refuses purchase contracts whose payment plan total differs from
 * totalallamount. PLANS and runPlans are also used by the sales receipt-plan test with another
 * entity and plug-in.
 */
package kd.scmc.conm.opplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class PmContractAmountPlanOpTest extends JobTest {

    /** Contracts totalling 100 with plans 60+30, 60+40, and 60+40 plus a cancelled 30. */
    static final String PLANS = "[{id:1,totalallamount:100,payentry:[{payamount:60},{payamount:30}]},"
            + "{id:2,totalallamount:100,payentry:[{payamount:60},{payamount:40}]},"
            + "{id:3,totalallamount:100,payentry:[{payamount:60},{payamount:40},{payamount:30,payentrychangetype:'C'}]}]";

    /**
     * Binds the plug-in to checkplan on the given entity, seeds the three PLANS contracts under
     * that entity and runs over ids 1, 2 and 3.
     */
    static JsonNode runPlans(String entity, Class<?> plugin) {
        return run("{" + bind(entity, "checkplan", plugin.getName()) + ",data:{" + entity + ":" + PLANS
                + "},run:{entity:'" + entity + "',operation:'checkplan',ids:[1,2,3]}}");
    }

    @Test
    void planTotalMustMatchContractTotal() {
        JsonNode out = runPlans("conm_purcontract", PmContractAmountPlanOp.class);
        // Contract 1 sums 60+30=90, not 100. Contract 3 sums 60+40=100 once the row with
        // payentrychangetype C is left out, so its 30 is not counted.
        assertEquals(List.of(2L, 3L), success(out));
        assertEquals(List.of("付款计划金额合计不等于价税合计。"), errors(out));
        // The single error's pk ties it to contract 1.
        assertEquals(1, out.path("operations").path(0).path("errors").path(0).path("pk").asLong());
    }
}
