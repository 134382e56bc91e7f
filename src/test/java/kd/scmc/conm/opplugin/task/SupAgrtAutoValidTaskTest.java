/*
 * Runs SupAgrtAutoValidTask over three rows with validstatus A and an autovalid type; the rows
 * beginning at day(0) and day(-3) are expected to get bizvalid, purchase entity first, and the one
 * beginning at day(1) nothing.
 */
package kd.scmc.conm.opplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.scmc.conm.JobTest;

class SupAgrtAutoValidTaskTest extends JobTest {

    @Test
    void startedAgreementsGetBizvalid() {
        String a = "billstatus:'C',validstatus:'A',type:{id:1,autovalid:true},biztimebegin:'";
        assertEquals(List.of("conm_pursupagrt bizvalid [1]", "conm_salsupagrt bizvalid [2]"),
                ops(run("{data:{conm_pursupagrt:[{id:1," + a + day(0) + "'}],conm_salsupagrt:[{id:2," + a + day(-3)
                        + "'},{id:3," + a + day(1) + "'}]},run:{task:'" + SupAgrtAutoValidTask.class.getName() + "'}}")));
    }
}
