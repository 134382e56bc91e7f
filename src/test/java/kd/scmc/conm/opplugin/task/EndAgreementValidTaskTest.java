/*
 * Runs EndAgreementValidTask over a conm_purendagrt row ending at day(0) and a conm_salendagrt row
 * ending at day(1), both with billstatus C and validstatus A, and expects bizvalid only for the
 * first.
 */
package kd.scmc.conm.opplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.scmc.conm.JobTest;

class EndAgreementValidTaskTest extends JobTest {

    @Test
    void agreementsDueByTodayGetBizvalid() {
        String a = "billstatus:'C',validstatus:'A',biztimeend:'";
        assertEquals(List.of("conm_purendagrt bizvalid [1]"), ops(run("{data:{conm_purendagrt:[{id:1," + a + day(0)
                + "'}],conm_salendagrt:[{id:2," + a + day(1) + "'}]},run:{task:'" + EndAgreementValidTask.class.getName() + "'}}")));
    }
}
