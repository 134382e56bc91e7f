/*
 * Runs dataupdate on purchase order 1 with link records and checks which order entries get source
 * entity, id, number, entry id and entry seq filled from a linked purchase contract. update seeds
 * contract 2 (entries 21 and 22) and contract 3 (entry 31), link builds one link record, and src
 * joins the five fields with spaces.
 */
package kd.scmc.conm.opplugin.dataupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class Cont2PurOrderSrcDataUpdateOPTest extends JobTest {

    private static JsonNode update(String data, String links) {
        return run("{" + bind("pm_purorderbill", "dataupdate", Cont2PurOrderSrcDataUpdateOP.class.getName())
                + ",data:{conm_purcontract:[{id:2,billno:'PC-2',billentry:[{id:21},{id:22}]},"
                + "{id:3,billno:'PC-3',billentry:[{id:31}]}]," + data + "},links:[" + links
                + "],run:{entity:'pm_purorderbill',operation:'dataupdate',ids:[1]}}");
    }

    /**
     * Links entry entryId of order 1's billentry to entry sEntryId of bill sBillId of sEntity.
     */
    private static String link(long entryId, String sEntity, long sBillId, long sEntryId) {
        return "{entity:'pm_purorderbill',entry:'billentry',billId:1,entryId:" + entryId + ",sEntity:'" + sEntity
                + "',sEntry:'billentry',sBillId:" + sBillId + ",sEntryId:" + sEntryId + "}";
    }

    /**
     * Missing fields read as empty text, so an untouched entry yields four spaces.
     */
    private static String src(JsonNode out, int row) {
        JsonNode e = bill(out, "pm_purorderbill", 1).path("billentry").path(row);
        return e.path("srcbillentity").asText() + " " + e.path("srcbillid").asText() + " " + e.path("srcbillnumber").asText()
                + " " + e.path("srcbillentryid").asText() + " " + e.path("srcbillentryseq").asText();
    }

    @Test
    void blankEntryFilledFromContractLink() {
        JsonNode out = update("pm_purorderbill:[{id:1,billentry:[{id:11}]}]", link(11, "conm_purcontract", 2, 22));
        // The seq is 2 because entry 22 is the second row of PC-2.
        assertEquals("conm_purcontract 2 PC-2 22 2", src(out, 0));
    }

    @Test
    void filledEntriesAndOtherSourcesAreLeft() {
        JsonNode out = update("pm_purorderbill:[{id:1,billentry:[{id:11,srcbillentity:'pm_purapplybill',srcbillid:5},{id:12}]}]",
                link(11, "conm_purcontract", 2, 21) + "," + link(12, "pm_purapplybill", 5, 51));
        // Entry 11 already names a source and is left as is. Entry 12 is linked only to a purchase
        // apply bill and stays blank.
        assertEquals("pm_purapplybill 5   ", src(out, 0));
        assertEquals("    ", src(out, 1));
    }

    /** An order linked to two contracts fills each entry from its own link. */
    @Test
    void entriesFromTwoContractsKeepTheirOwnContract() {
        JsonNode out = update("pm_purorderbill:[{id:1,billentry:[{id:11},{id:12}]}]",
                link(11, "conm_purcontract", 2, 21) + "," + link(12, "conm_purcontract", 3, 31));
        // Each entry takes the number of its own contract, and seq 1 as that contract's first row.
        assertEquals("conm_purcontract 2 PC-2 21 1", src(out, 0));
        assertEquals("conm_purcontract 3 PC-3 31 1", src(out, 1));
    }
}
