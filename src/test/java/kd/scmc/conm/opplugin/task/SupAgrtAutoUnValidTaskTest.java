/*
 * Runs SupAgrtAutoUnValidTask over a conm_pursupagrt and a conm_salsupagrt row with validstatus B
 * and an autoending type, and expects bizinvalid only for the one ending at day(-1), not the one
 * ending at day(0).
 */
package kd.scmc.conm.opplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.scmc.conm.JobTest;

class SupAgrtAutoUnValidTaskTest extends JobTest {

    @Test
    void expiredAgreementsGetBizinvalid() {
        String a = "billstatus:'C',validstatus:'B',type:{id:1,autoending:true},biztimeend:'";
        assertEquals(List.of("conm_pursupagrt bizinvalid [1]"), ops(run("{data:{conm_pursupagrt:[{id:1," + a + day(-1)
                + "'}],conm_salsupagrt:[{id:2," + a + day(0) + "'}]},run:{task:'" + SupAgrtAutoUnValidTask.class.getName() + "'}}")));
    }
}
