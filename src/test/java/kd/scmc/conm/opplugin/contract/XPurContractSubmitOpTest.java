/*
 * Submits six purchase change bills, where bills 2 to 6 each break one validator. Only bill 1
 * passes with status B, and the messages are checked in order.
 */
package kd.scmc.conm.opplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class XPurContractSubmitOpTest extends JobTest {

    @Test
    void submitRefusesABillPerValidator() {
        // Bill 2 deletes a pay row with joinpayamount 5. Bill 3 has excutecontrol N and a row
        // without qty. Bill 4 cancels its only suit row. Bill 5 has amountandtax 80 below payamt
        // 100. Bill 6 lowers payamount to 500, below joinpayamount 600.
        JsonNode out = run("{" + bind("conm_xpurcontract", "submit", XPurContractSubmitOp.class.getName())
                + ",data:{conm_xpurcontract:[{id:1,billentry:[{id:11,qty:1}]},"
                + "{id:2,payentry:[{id:21,payentrychangetype:'C',joinpayamount:5}]},"
                + "{id:3,type:{id:9,excutecontrol:'N'},billentry:[{id:31}]},"
                + "{id:4,suitscope:'B',suitentry:[{id:41,suitentrychangetype:'C'}]},"
                + "{id:5,billentry:[{id:51,amountandtax:80,payamt:100}]},"
                + "{id:6,type:{id:9,excutecontrol:'M'},billentry:[{id:61,qty:1}],"
                + "payentry:[{id:62,payentrychangetype:'B',payamount:500,joinpayamount:600}]}]},"
                + "run:{entity:'conm_xpurcontract',operation:'submit',ids:[1,2,3,4,5,6]}}");
        assertEquals(List.of(1L), success(out));
        // The messages follow the order of bills 2, 6, 3, 4 and 5.
        assertEquals(List.of("付款计划第1行的“关联付款金额”大于0，不能删除。", "付款计划第1行变更后的“付款金额”必须大于等于“关联付款金额”。",
                "请填写“物料明细”第1行的“数量”。",
                "适用组织分录不允许全部取消。", "变更后的物料明细行的价税合计不能小于已付金额。"), errors(out));
        assertEquals("B", bill(out, "conm_xpurcontract", 1).path("billstatus").asText());
        // Refused bill 2 is left without a billstatus.
        assertEquals("", bill(out, "conm_xpurcontract", 2).path("billstatus").asText());
    }
}
