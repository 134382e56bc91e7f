/*
 * Deletes purchase contracts 1 and 2 and checks the variables left in the output. reqids maps each
 * deleted contract to the source entry ids of its pm_purapplybill rows, and reqorgs maps it to its
 * org id.
 */
package kd.scmc.conm.opplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class PmContractDeleteOpTest extends JobTest {

    @Test
    void deleteHandsOnRequestEntriesAndOrgs() {
        JsonNode out = run("{" + bind("conm_purcontract", "delete", PmContractDeleteOp.class.getName()) + ","
                + "data:{conm_purcontract:[{id:1,org:{id:100},billentry:[{id:11,srcbillentity:'pm_purapplybill',srcbillentryid:501},"
                + "{id:12,srcbillentity:'pm_purorderbill',srcbillentryid:601},{id:13,srcbillentity:'pm_purapplybill',srcbillentryid:502}]},"
                + "{id:2,org:{id:200}},{id:3}]},run:{entity:'conm_purcontract',operation:'delete',ids:[1,2]}}");
        // Entry 12 comes from pm_purorderbill, so 601 is not listed. Contract 2 has no entries and
        // gets an empty list.
        assertEquals("{\"1\":[\"501\",\"502\"],\"2\":[]}", out.path("variables").path("reqids").asText());
        assertEquals("{\"1\":\"100\",\"2\":\"200\"}", out.path("variables").path("reqorgs").asText());
        // Only contract 3 survives; it was not among the run ids.
        assertEquals(1, out.path("data").path("conm_purcontract").size());
        assertEquals(3, out.path("data").path("conm_purcontract").path(0).path("id").asLong());
    }
}
