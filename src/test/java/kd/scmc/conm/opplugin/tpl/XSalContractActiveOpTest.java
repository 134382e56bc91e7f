/*
 * Runs XSalContractActiveOp on bizvalid of a change bill whose one row cancels source row 102, and
 * checks the write-back to the source contract and its invoice plans; rowcancel on the change
 * model and the type's biztype decide which happen.
 */
package kd.scmc.conm.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class XSalContractActiveOpTest extends JobTest {

    /**
     * Shared head of both invoice plans: both belong to source bill 100 and start at 45 + 5 = 50,
     * so a changed total shows a plan was recalculated.
     */
    private static final String PLAN = "{bizbillid:100,bizbillentity:{id:1,number:'conm_salcontract'},"
            + "currency:{id:1,amtprecision:2},amount:45,taxamount:5,amountandtax:50,";

    /**
     * Plan 500 belongs to row 101, which has 100 with tax, and plan 600 to the cancelled row 102;
     * writebackentry points at billentry's rowclosestatus.
     */
    private static JsonNode active(boolean rowcancel, String type) {
        return run("{" + bind("conm_xsalcontract", "bizvalid", XSalContractActiveOp.class.getName())
                + ",data:{msbd_changemodel:[{id:80,xbillentity:'conm_xsalcontract',rowcancel:" + rowcancel
                + ",writebackentry:[{id:81,entrykey:'billentry',fieldkey:'rowclosestatus'}]}],"
                + "conm_salcontract:[{id:100,type:" + type + ",billentry:[{id:101,billingplantype:'A',amount:90,"
                + "taxamount:9,amountandtax:100,project:{id:7},wbs:{id:8}},{id:102,rowclosestatus:'A'}]}],"
                + "msbd_invoiceplan:[" + PLAN + "id:500,bizbillentryid:101,invoiceplanentry:[{id:501,invoicerate:33.33,"
                + "project:{id:70}},{id:502,invoicerate:33.33},{id:503,invoicerate:33.33}]}," + PLAN
                + "id:600,bizbillentryid:102,invoiceplanentry:[{id:601,invoicerate:100}]}],"
                + "conm_xsalcontract:[{id:1,sourcebillentity:'conm_salcontract',sourcebillid:100,"
                + "billentry:[{id:11,billentrychangetype:'C',billentrysrcid:102,rowclosestatus:'B'}]}]},"
                + "run:{entity:'conm_xsalcontract',operation:'bizvalid',ids:[1]}}");
    }

    @Test
    void bizvalidWritesCancelledRowsBackAndRecalculatesInvoicePlans() {
        JsonNode out = active(true, "{id:5}");
        // The change row's rowclosestatus B reaches source row 102.
        assertEquals("B", bill(out, "conm_salcontract", 100).path("billentry").path(1).path("rowclosestatus").asText());
        // The cancelled row's plan is removed.
        assertNull(bill(out, "msbd_invoiceplan", 600));
        JsonNode plan = bill(out, "msbd_invoiceplan", 500);
        // Plan 500 now carries row 101's 90, 9 and 100 instead of 45, 5 and 50.
        assertEquals("90/9/100", plan.path("amount").asLong() + "/" + plan.path("taxamount").asLong() + "/"
                + plan.path("amountandtax").asLong());
        List<String> rows = new ArrayList<>();
        // Every plan row takes project 7 and wbs 8 from source row 101, replacing row 501's own
        // project 70.
        plan.path("invoiceplanentry").forEach(r -> rows.add(r.path("invoiceamount").decimalValue().toPlainString() + " "
                + r.path("project").path("id").asText() + " " + r.path("wbs").path("id").asText()));
        // rate-split 33.33 + 33.33, the tail row takes 100 - 66.66
        assertEquals(List.of("33.33 7 8", "33.33 7 8", "33.34 7 8"), rows);
    }

    @Test
    void withoutRowCancelOnlyPlansAreRecalculatedAndOtherBizTypesAreLeftAlone() {
        JsonNode plain = active(false, "{id:5,biztype:{id:6,number:'250'}}");
        // Without rowcancel nothing is written back, yet plan 500 is still recalculated and plan
        // 600 still removed.
        assertEquals("A", bill(plain, "conm_salcontract", 100).path("billentry").path(1).path("rowclosestatus").asText());
        assertEquals(100, bill(plain, "msbd_invoiceplan", 500).path("amountandtax").asLong());
        assertNull(bill(plain, "msbd_invoiceplan", 600));
        JsonNode other = active(true, "{id:5,biztype:{id:6,number:'210'}}");
        // Under biztype number 210 the write-back still happens, but both plans stay as they were.
        assertEquals("B", bill(other, "conm_salcontract", 100).path("billentry").path(1).path("rowclosestatus").asText());
        assertEquals(50, bill(other, "msbd_invoiceplan", 500).path("amountandtax").asLong());
        assertEquals(601, bill(other, "msbd_invoiceplan", 600).path("invoiceplanentry").path(0).path("id").asLong());
    }
}
