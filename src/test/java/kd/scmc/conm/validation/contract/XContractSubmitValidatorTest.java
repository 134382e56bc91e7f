/*
 * Registers XContractSubmitValidator in the metadata and checks change bills for renewal date
 * order and for row quantities with and without a row-cancel change model.
 */
package kd.scmc.conm.validation.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class XContractSubmitValidatorTest extends JobTest {

    private static JsonNode submit(String entity, String data, String ids) {
        return run("{metadata:{" + entity + ":{operations:{submit:{validators:[{class:'"
                + XContractSubmitValidator.class.getName() + "'}]}}}},data:{" + data + "},run:{entity:'" + entity
                + "',operation:'submit',ids:[" + ids + "]}}");
    }

    @Test
    void renewalStartsAfterRenewedEndAndEndsBeforeDownstreamRenewal() {
        // framenum links bills: A1, A2 and A5 name P0, and renewals R3 and R4 name A3 and A4.
        JsonNode out = submit("conm_xpurcontract", "conm_purcontract:[{id:90,billno:'P0',biztimebegin:'2024-01-01',"
                + "biztimeend:'2024-12-31'},{id:93,billno:'R3',framenum:'A3',isrenew:true,biztimebegin:'2025-12-31',"
                + "biztimeend:'2026-12-31'},{id:94,billno:'R4',framenum:'A4',isrenew:true,biztimebegin:'2025-12-31',"
                + "biztimeend:'2026-12-31'}],conm_xpurcontract:["
                + "{id:1,billno:'A1',isrenew:true,framenum:'P0',biztimebegin:'2025-01-01',biztimeend:'2025-12-31'},"
                + "{id:2,billno:'A2',isrenew:true,framenum:'P0',biztimebegin:'2024-12-31',biztimeend:'2025-12-31'},"
                + "{id:3,billno:'A3',biztimebegin:'2025-01-01',biztimeend:'2025-12-31'},"
                + "{id:4,billno:'A4',biztimebegin:'2025-01-01',biztimeend:'2025-12-30'},"
                + "{id:5,billno:'A5',framenum:'P0',biztimebegin:'2024-06-01',biztimeend:'2024-12-31'}]", "1,2,3,4,5");
        // A1 begins after P0 ends, A4 ends the day before R4 begins, and A5 is no renewal, so its
        // earlier begin is not checked.
        assertEquals(List.of(1L, 4L, 5L), success(out));
        // A2 begins on P0's end day and A3 ends on R3's begin day: an equal day fails on both
        // sides.
        assertEquals(List.of("变更单原合同由“P0”续签生成，变更后的起始日期应晚于“2024-12-31”，请进行修改。",
                "变更单原合同下游存在续签合同“R3”，请确保变更后的截止日期早于“2025-12-31”。"), errors(out));
    }

    @Test
    void rowCancelChecksOnlyAddedRowsAndRowsWhoseSourceHadQuantity() {
        // Source rows 91 and 92 hold quantity 5 and 0; bill 1 changes both and adds a row, none
        // with quantity; bill 2 only cancels a row.
        String data = "conm_salcontract:[{id:90,billentry:[{id:91,qty:5},{id:92,qty:0}]}],"
                + "conm_xsalcontract:[{id:1,sourcebillentity:'conm_salcontract',type:{id:9,excutecontrol:'N'},"
                + "billentry:[{id:11,billentrychangetype:'B',billentrysrcid:91},"
                + "{id:12,billentrychangetype:'B',billentrysrcid:92},{id:13,billentrychangetype:'A'}]},"
                + "{id:2,type:{id:9,excutecontrol:'N'},billentry:[{id:21,billentrychangetype:'C',qty:1}]}]";
        String qty = "请填写“物料明细”第%s行的“数量”。";
        JsonNode rowCancel = submit("conm_xsalcontract",
                "msbd_changemodel:[{id:80,xbillentity:'conm_xsalcontract',rowcancel:true}]," + data, "1,2");
        // With rowcancel, row 2 is spared since its source quantity was 0, and bill 2 passes.
        assertEquals(List.of(qty.formatted(1), qty.formatted(3)), errors(rowCancel));
        assertEquals(List.of(2L), success(rowCancel));
        JsonNode plain = submit("conm_xsalcontract", data, "1,2");
        // Without it every row lacking quantity is reported, and bill 2 fails for having all rows
        // cancelled.
        assertEquals(List.of(qty.formatted(1), qty.formatted(2), qty.formatted(3), "物料明细不允许全部取消。"),
                errors(plain));
    }
}
