/*
 * Submits four sales change bills; only bill 1 passes, with status B, and the errors are checked
 * in order.
 */
package kd.scmc.conm.opplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class XSalContractSubmitOpTest extends JobTest {

    @Test
    void submitRefusesABillPerValidator() {
        // Bill 2 breaks two rules: its qty of 1 is below joindeliverqty 2, and it deletes a
        // receipt row with joinpayamount 1. Bill 3 cancels its only material row, and bill 4
        // cancels its only suit row.
        JsonNode out = run("{" + bind("conm_xsalcontract", "submit", XSalContractSubmitOp.class.getName())
                + ",data:{conm_xsalcontract:[{id:1,billentry:[{id:11,qty:1}]},"
                + "{id:2,type:{id:9,excutecontrol:'N'},billentry:[{id:21,billentrychangetype:'B',qty:1,joindeliverqty:2}],"
                + "payentry:[{id:22,payentrychangetype:'C',joinpayamount:1}]},"
                + "{id:3,type:{id:9,excutecontrol:'N'},billentry:[{id:31,billentrychangetype:'C',qty:1}]},"
                + "{id:4,suitscope:'B',suitentry:[{id:41,suitentrychangetype:'C'}]}]},"
                + "run:{entity:'conm_xsalcontract',operation:'submit',ids:[1,2,3,4]}}");
        assertEquals(List.of(1L), success(out));
        assertEquals(List.of("物料明细第【1】行变更后的“发货上限数量”<“关联发货数量”，不允许提交。",
                "收款计划第1行的“关联收款金额”大于0，不能删除。", "物料明细不允许全部取消。", "适用组织分录不允许全部取消。"),
                errors(out));
        assertEquals("B", bill(out, "conm_xsalcontract", 1).path("billstatus").asText());
    }
}
