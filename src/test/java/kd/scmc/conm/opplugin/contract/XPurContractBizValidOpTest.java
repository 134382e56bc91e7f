/*
 * Runs bizvalid on purchase change bills and checks writeback to their source purchase contracts.
 * Rows with billentrychangetype C copy rowclosestatus back when the change model allows row
 * cancel, and a PrePayAmountChangeEvent is expected when the source's prepaid sum changes.
 * FlipPrepay is bound before XPurContractBizValidOp to alter the source inside the transaction,
 * and prepay varies the prepaid, overpay and flip inputs.
 */
package kd.scmc.conm.opplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.conm.JobTest;

class XPurContractBizValidOpTest extends JobTest {

    /**
     * Change bill 1 of source 100. Row 11 is cancelled and maps to source row 101; row 12 has
     * changetype B and maps to 102. Both rows carry rowclosestatus B.
     */
    private static final String XBILL1 = "{id:1,sourcebillentity:'conm_purcontract',sourcebillid:100,"
            + "billentry:[{id:11,billentrychangetype:'C',billentrysrcid:101,rowclosestatus:'B'},"
            + "{id:12,billentrychangetype:'B',billentrysrcid:102,rowclosestatus:'B'}]}";
    private static final String XBILL = "conm_xpurcontract:[" + XBILL1 + "]";
    /**
     * Expected payload: the source entity and id 100, with the change bill's entity number.
     */
    private static final String EVENT = "{\"entityno\":\"conm_purcontract\",\"billids\":\"[100]\","
            + "\"entityNumber\":\"conm_xpurcontract\"}";

    /** Another plug-in of the operation: flips isprepay of the source's first pay row within the transaction. */
    public static class FlipPrepay extends AbstractOperationServicePlugIn {
        @Override
        public void beginOperationTransaction(BeginOperationTransactionArgs e) {
            DynamicObject src = BusinessDataServiceHelper.loadSingle(100L, "conm_purcontract");
            DynamicObject pay = src.getDynamicObjectCollection("payentry").get(0);
            pay.set("isprepay", !pay.getBoolean("isprepay"));
            SaveServiceHelper.save(new DynamicObject[] {src});
        }
    }

    @Test
    void bizvalidWritesEveryBillsCancelledRowsBackAndSignalsPrepaidChange() {
        // Change model 80 allows row cancel and writes back billentry.rowclosestatus. The variable
        // 100sumprepayamount is preset to 30, while contract 100 has no pay rows.
        JsonNode out = run("{" + bind("conm_xpurcontract", "bizvalid", XPurContractBizValidOp.class.getName())
                + ",data:{msbd_changemodel:[{id:80,xbillentity:'conm_xpurcontract',rowcancel:true,"
                + "writebackentry:[{id:81,entrykey:'billentry',fieldkey:'rowclosestatus'}]}],"
                + "conm_purcontract:[{id:100,billentry:[{id:101,rowclosestatus:'A'},{id:102,rowclosestatus:'A'}]},"
                + "{id:200,billentry:[{id:201,rowclosestatus:'A'}]}],conm_xpurcontract:[" + XBILL1 + ",{id:2,"
                + "sourcebillentity:'conm_purcontract',sourcebillid:200,billentry:[{id:21,billentrychangetype:'C',"
                + "billentrysrcid:201,rowclosestatus:'B'}]}]},run:{entity:'conm_xpurcontract',operation:'bizvalid',ids:[1,2],"
                + "variables:{'100sumprepayamount':'30'}}}");
        JsonNode rows = bill(out, "conm_purcontract", 100).path("billentry");
        // Row 101 takes B from cancelled row 11. Row 102 stays A because row 12 is not cancelled.
        assertEquals("B", rows.path(0).path("rowclosestatus").asText());
        assertEquals("A", rows.path(1).path("rowclosestatus").asText());
        // Contract 200 is written back from bill 2, so each run bill is handled.
        assertEquals("B", bill(out, "conm_purcontract", 200).path("billentry").path(0).path("rowclosestatus").asText());
        // The preset sum of 30 differs from contract 100's empty pay plan, so an event is raised.
        // Its payload lists only source 100.
        assertEquals("PrePayAmountChangeEvent", out.path("events").path(0).path("event").asText());
        assertEquals(EVENT, out.path("events").path(0).path("payload").asText());
    }

    private static JsonNode prepay(boolean prepaid, boolean overpay, boolean flip) {
        // With flip set, FlipPrepay's class name is joined before the operation's own with "','"
        // in the binding list.
        String plugins = (flip ? FlipPrepay.class.getName() + "','" : "") + XPurContractBizValidOp.class.getName();
        // Contract 100 has row 103 (30, prepaid as given) and row 104 (7, prepaid, pretimepoint
        // B).
        return run("{" + bind("conm_xpurcontract", "bizvalid", plugins) + ",data:{conm_purcontract:[{id:100,"
                + "isallowoverpay:" + overpay + ",billentry:[{id:101,rowclosestatus:'A'}],"
                + "payentry:[{id:103,isprepay:" + prepaid + ",payamount:30},{id:104,isprepay:true,pretimepoint:'B',"
                + "payamount:7}]}]," + XBILL + "},run:{entity:'conm_xpurcontract',operation:'bizvalid',ids:[1]}}");
    }

    @Test
    void prepaidSumComparedBeforeAgainstAfterBothWays() {
        JsonNode dropped = prepay(true, false, true);
        // The recorded sum is 30, not 37, so row 104 with pretimepoint B is not counted.
        assertEquals("30", dropped.path("variables").path("100sumprepayamount").asText());
        assertEquals(EVENT, dropped.path("events").path(0).path("payload").asText());
        // no change model: no row cancel, the source row keeps its value
        assertEquals("A", bill(dropped, "conm_purcontract", 100).path("billentry").path(0).path("rowclosestatus").asText());
        JsonNode added = prepay(false, false, true);
        // Row 103 starts unprepaid, so no variable is left, yet flipping it on still raises the
        // event.
        assertEquals(0, added.path("variables").size());
        assertEquals(EVENT, added.path("events").path(0).path("payload").asText());
        // Without the flip the sum is unchanged and no event is raised. With isallowoverpay true,
        // no event is raised even when the row flips.
        assertEquals(0, prepay(true, false, false).path("events").size());
        assertEquals(0, prepay(false, true, true).path("events").size());
    }
}
