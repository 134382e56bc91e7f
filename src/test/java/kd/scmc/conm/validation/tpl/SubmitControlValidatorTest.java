/*
 * Binds SubmitControlValidator to submit and checks how the letters of the type's excutecontrol
 * decide whether material rows, the total, row quantity and row price are required, and what a
 * row-cancel change model skips.
 */
package kd.scmc.conm.validation.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class SubmitControlValidatorTest extends JobTest {

    private static JsonNode submit(String entity, String data, String ids) {
        return run("{" + bindValidator(entity, "submit", SubmitControlValidator.class, "") + ",data:{" + data + "},"
                + "run:{entity:'" + entity + "',operation:'submit',ids:[" + ids + "]}}");
    }

    private static String row(int n, String fields) {
        return "请填写“物料明细”第" + n + "行:" + fields + "。";
    }

    @Test
    void submitRefusesContractWithoutMaterialRowsUnderQuantityControl() {
        JsonNode out = submit("conm_purcontract", "conm_purcontract:[{id:1,type:{excutecontrol:'N'},billentry:[{qty:2}]},"
                + "{id:2,conmprop:'A',type:{excutecontrol:'N'}}]", "1,2");
        assertEquals(List.of(1L), success(out));
        assertEquals(List.of("请填写“物料明细”。"), errors(out));
        assertEquals("B", bill(out, "conm_purcontract", 1).path("billstatus").asText());
        // Bill 2 was refused, so its billstatus was never set and the missing field reads as an
        // empty string.
        assertEquals("", bill(out, "conm_purcontract", 2).path("billstatus").asText());
    }

    @Test
    void executeControlDecidesRequiredTotalQtyAndPrice() {
        // The change model is for conm_xsalcontract, while these bills are conm_salcontract, and
        // row checks still run, unlike the third test.
        JsonNode out = submit("conm_salcontract", "msbd_changemodel:[{xbillentity:'conm_xsalcontract',rowcancel:true}],conm_salcontract:["
                + "{id:1,conmprop:'A',type:{excutecontrol:'M'}},"
                + "{id:2,conmprop:'A',type:{excutecontrol:'O'}},"
                + "{id:3,conmprop:'B',type:{excutecontrol:'O'}},"
                + "{id:4,conmprop:'A',type:{excutecontrol:'P'}},"
                + "{id:5,totalallamount:9,type:{excutecontrol:'M&N&P'},billentry:[{ispresent:true,price:1},"
                + "{billentrychangetype:'C'},{qty:1},{ispresent:true,qty:1},{qty:1,price:1}]},"
                + "{id:6,totalallamount:9,type:{excutecontrol:'M&P'},billentry:[{ispresent:true},{qty:1}]},"
                + "{id:7,totalallamount:-1,type:{excutecontrol:'M&N'},billentry:[{price:1},{billentrychangetype:'B',qty:1}]},"
                + "{id:8,type:{excutecontrol:'N'},billentry:[{price:1},{ispresent:true}]},"
                + "{id:9,billentry:[{}]}]", "1,2,3,4,5,6,7,8,9");
        // Bill 2 (conmprop A, O) passes without rows, while bill 3 (conmprop B, O) and bill 4
        // (conmprop A, P) need them; bill 9, with no type, passes with an empty row.
        assertEquals(List.of(2L, 9L), success(out));
        // Each failing bill gives at least one message, so the three rowless bills 1, 3 and 4 give
        // the three header messages and bills 5 to 8 the six row messages.
        assertEquals(List.of("请填写“价税合计”。", "请填写“物料明细”。", "请填写“物料明细”。",
                row(1, "“数量”"), row(3, "“数量”、“单价”"), row(2, "“单价”"), row(1, "“数量”"),
                row(1, "“数量”"), row(2, "“数量”")), errors(out));
    }

    @Test
    void rowCancelChangeModelSkipsTotalAndRowChecksButNotEmptyRows() {
        JsonNode out = submit("conm_xpurcontract", "msbd_changemodel:[{xbillentity:'conm_xpurcontract',rowcancel:true}],"
                + "conm_xpurcontract:[{id:1,type:{excutecontrol:'M&N&P'},billentry:[{},{ispresent:true}]},"
                + "{id:2,type:{excutecontrol:'M'}}]", "1,2");
        // Under the row-cancel model, bill 1's rows without quantity or price pass, but bill 2
        // without rows is still refused.
        assertEquals(List.of(1L), success(out));
        assertEquals(List.of("请填写“物料明细”。"), errors(out));
    }
}
