/*
 * Binds ConmTradingTaxFilBackOp to taxfillback, feeds it contracts and taxc_taxrecord rows keyed
 * by bill and row id, and checks the tax written onto rows, totals and payment rows.
 */
package kd.scmc.conm.opplugin.taxc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class ConmTradingTaxFilBackOpTest extends JobTest {

    private static JsonNode fillBack(String entity, String bills, String records, String ids) {
        return run("{" + bind(entity, "taxfillback", ConmTradingTaxFilBackOp.class.getName()) + ",data:{" + entity + ":["
                + bills + "],taxc_taxrecord:[" + records + "]},run:{entity:'" + entity + "',operation:'taxfillback',ids:" + ids + "}}");
    }

    /**
     * taxrateid reuses the rate as its id, hence 13 for both taxrate and taxrateid below.
     */
    private static String rec(long bill, long row, int rate, int tax) {
        return "{bizbillid:" + bill + ",bizbillentryid:" + row + ",taxrate:" + rate + ",taxamount:" + tax + ",taxrateid:{id:" + rate + "}}";
    }

    private static String t(JsonNode node) {
        return node.asText();
    }

    @Test
    void taxAmountsTotalsUpperCaseAndPayPlanFilledBack() {
        JsonNode out = fillBack("conm_purcontract", "{id:1,exchangerate:2,settlecurrency:{id:1,number:'CNY'},"
                + "billentry:[{id:11,amount:100},{id:12,amount:50,taxamount:5}],payentry:[{id:31,payrate:30},{id:32,payrate:70}]}",
                rec(1, 11, 13, 13), "[1]");
        JsonNode bill = bill(out, "conm_purcontract", 1);
        JsonNode row = bill.path("billentry").path(0);
        // Row 11 takes its record's 13: 100 + 13 = 113 with tax, and exchangerate 2 doubles these
        // to 26 and 226 in the cur fields.
        assertEquals("13 13 13 113 26 226", t(row.path("taxamount")) + " " + t(row.path("taxrate")) + " "
                + t(row.path("taxrateid").path("id")) + " " + t(row.path("amountandtax")) + " " + t(row.path("curtaxamount"))
                + " " + t(row.path("curamountandtax")));
        // Row 12 has no record and keeps its own tax: 50 + 5 = 55.
        assertEquals("55", t(bill.path("billentry").path(1).path("amountandtax")));
        // Totals add both rows: tax 13 + 5 = 18, with tax 113 + 55 = 168.
        assertEquals("18 168", t(bill.path("totaltaxamount")) + " " + t(bill.path("totalallamount")));
        assertEquals("壹拾捌元整 壹佰陆拾捌元整", t(bill.path("uppertotaltaxamount")) + " " + t(bill.path("uppertotalallamount")));
        // Payment rows split 168 by payrate: 30% is 50.4, 70% is 117.6.
        assertEquals("50.4 117.6", t(bill.path("payentry").path(0).path("payamount")) + " "
                + t(bill.path("payentry").path(1).path("payamount")));
    }

    @Test
    void severalRecordsOnARowClearRatesOfThatBillOnly() {
        JsonNode out = fillBack("conm_xsalcontract", "{id:1,uppertotalallamount:'old',billentry:[{id:11,amount:100}],"
                + "payentry:[{id:31,payrate:100}]},{id:2,billentry:[{id:21,amount:100}]}",
                rec(2, 21, 13, 13) + "," + rec(2, 21, 6, 3) + "," + rec(1, 11, 9, 9), "[2,1]");
        JsonNode multi = bill(out, "conm_xsalcontract", 2).path("billentry").path(0);
        // The two records on row 21 add up, 13 + 3 = 16.
        assertEquals("16", t(multi.path("taxamount")));
        assertTrue(multi.path("taxrate").isNull() && multi.path("taxrateid").isNull());
        JsonNode single = bill(out, "conm_xsalcontract", 1);
        // Bill 1's single record still sets its rate, so the clearing stays within bill 2.
        assertEquals("9", t(single.path("billentry").path(0).path("taxrate")));
        // Bill 1, with no settlecurrency, keeps its old upper-case total.
        assertEquals("old", t(single.path("uppertotalallamount")));
        // A payrate of 100 takes the whole 100 + 9 = 109.
        assertEquals("109", t(single.path("payentry").path(0).path("payamount")));
    }
}
