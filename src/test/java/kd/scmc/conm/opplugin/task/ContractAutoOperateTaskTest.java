/*
 * Runs ContractAutoOperateTask with feature params and checks the list of operations it issues
 * over the seeded contracts and agreements.
 */
package kd.scmc.conm.opplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.scmc.conm.JobTest;

class ContractAutoOperateTaskTest extends JobTest {

    @Test
    void runsTheTasksWhoseFlagIsOn() {
        // Due for bizvalid: audited, validstatus A, an autovalid type, and beginning today.
        String valid = "billstatus:'C',validstatus:'A',type:{id:1,autovalid:true},biztimebegin:'" + day(0) + "'";
        // Expired: valid (B), not terminated, an autoending type, and ended yesterday.
        String expired = "billstatus:'C',validstatus:'B',terminatestatus:'A',type:{id:1,autoending:true},biztimeend:'"
                + day(-1) + "'";
        // The string values TRUE and true act as on, like boolean true. With endAgreementValid
        // false, end agreement 3 gets nothing, and expired sales agreement 5 gets no operation
        // either.
        assertEquals(List.of("conm_purcontract bizinvalid [2]", "conm_purcontract bizvalid [1]", "conm_pursupagrt bizvalid [4]"),
                ops(run("{data:{conm_purcontract:[{id:1," + valid + "},{id:2," + expired + "}],"
                        + "conm_purendagrt:[{id:3,billstatus:'C',validstatus:'A',biztimeend:'" + day(0) + "'}],"
                        + "conm_pursupagrt:[{id:4," + valid + "}],conm_salsupagrt:[{id:5," + expired + "}]},"
                        + "run:{task:'" + ContractAutoOperateTask.class.getName() + "',"
                        + "params:{contractValid:true,contractInValid:'TRUE',endAgreementValid:false,supAgreementValid:'true'}}}")));
    }
}
