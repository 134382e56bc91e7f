/*
 * Runs dataupdate on sales order 1 and checks that blank entries get their source fields from a
 * linked sales contract. Links to other entities add nothing.
 */
package kd.scmc.conm.opplugin.dataupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class Cont2SalOrderSrcDataUpdateOPTest extends JobTest {

    /**
     * Prefix of a link from an entry of order 1; the caller appends the entry id, source entity,
     * bill and entry.
     */
    private static final String L = "{entity:'sm_salorder',entry:'billentry',billId:1,sEntry:'billentry',entryId:";

    /**
     * Seeds sales contracts 2 and 3 and order 1 with entries 11 and 12, then returns the order's
     * billentry array.
     */
    private static JsonNode update(String links) {
        JsonNode out = run("{" + bind("sm_salorder", "dataupdate", Cont2SalOrderSrcDataUpdateOP.class.getName())
                + ",data:{conm_salcontract:[{id:2,billno:'SC-2',billentry:[{id:21},{id:22}]},{id:3,billno:'SC-3',"
                + "billentry:[{id:31}]}],sm_salorder:[{id:1,billentry:[{id:11},{id:12}]}]},links:[" + links
                + "],run:{entity:'sm_salorder',operation:'dataupdate',ids:[1]}}");
        return bill(out, "sm_salorder", 1).path("billentry");
    }

    private static String src(JsonNode e) {
        return e.path("srcbillentity").asText() + " " + e.path("srcbillid").asText() + " " + e.path("srcbillnumber").asText()
                + " " + e.path("srcbillentryid").asText() + " " + e.path("srcbillentryseq").asText();
    }

    @Test
    void blankEntryFilledFromSalesContractLinkOnly() {
        JsonNode rows = update(L + "11,sEntity:'conm_salcontract',sBillId:2,sEntryId:22},"
                + L + "12,sEntity:'conm_purcontract',sBillId:2,sEntryId:21}");
        // Entry 22 is the second row of SC-2, hence seq 2.
        assertEquals("conm_salcontract 2 SC-2 22 2", src(rows.path(0)));
        assertEquals(2, rows.path(1).size()); // id and seq only: the purchase contract link is ignored
    }

    /** An order linked to two contracts fills each entry from its own link. */
    @Test
    void entriesFromTwoContractsKeepTheirOwnContract() {
        JsonNode rows = update(L + "11,sEntity:'conm_salcontract',sBillId:2,sEntryId:21},"
                + L + "12,sEntity:'conm_salcontract',sBillId:3,sEntryId:31}");
        // Each entry takes the number and row position of its own contract.
        assertEquals("conm_salcontract 2 SC-2 21 1", src(rows.path(0)));
        assertEquals("conm_salcontract 3 SC-3 31 1", src(rows.path(1)));
    }
}
