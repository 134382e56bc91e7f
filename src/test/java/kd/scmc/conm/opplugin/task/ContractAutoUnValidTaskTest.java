/*
 * Runs ContractAutoUnValidTask over seeded purchase and sales contracts and checks which ones
 * receive bizinvalid.
 */
package kd.scmc.conm.opplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.scmc.conm.JobTest;

class ContractAutoUnValidTaskTest extends JobTest {

    /**
     * Audited, valid (B) and of an autoending type; the caller appends the termination state and
     * end date.
     */
    private static final String VALID = "billstatus:'C',validstatus:'B',type:{id:1,autoending:true},";

    private static List<String> task(String data) {
        return ops(run("{data:{" + data + "},run:{task:'" + ContractAutoUnValidTask.class.getName() + "'}}"));
    }

    @Test
    void expiredContractsGetBizinvalid() {
        // Both contracts ended before today, one day ago and nine days ago, and neither is
        // terminated.
        assertEquals(List.of("conm_purcontract bizinvalid [1]", "conm_salcontract bizinvalid [2]"),
                task("conm_purcontract:[{id:1," + VALID + "terminatestatus:'A',biztimeend:'" + day(-1) + "'}],"
                        + "conm_salcontract:[{id:2," + VALID + "terminatestatus:'A',biztimeend:'" + day(-9) + "'}]"));
    }

    @Test
    void contractsEndingTodayTerminatedOrChangingAreLeft() {
        // Contract 1 with changestatus C is still processed. Contract 2 ends today, contract 3 is
        // terminated (B), and contract 4 has changestatus B, so all three are left.
        assertEquals(List.of("conm_purcontract bizinvalid [1]"), task("conm_purcontract:["
                + "{id:1," + VALID + "terminatestatus:'A',changestatus:'C',biztimeend:'" + day(-1) + "'},"
                + "{id:2," + VALID + "terminatestatus:'A',biztimeend:'" + day(0) + "'},"
                + "{id:3," + VALID + "terminatestatus:'B',biztimeend:'" + day(-1) + "'},"
                + "{id:4," + VALID + "terminatestatus:'A',changestatus:'B',biztimeend:'" + day(-1) + "'}]"));
    }
}
