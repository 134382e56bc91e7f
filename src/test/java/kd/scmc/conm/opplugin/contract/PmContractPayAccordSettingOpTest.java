/*
 * Runs payaccordsetting on purchase contracts, which toggles isallowoverpay. It checks successes,
 * errors, the final flags, the IsAllowOverPayChangeEvent payload and the app log descriptions. set
 * builds and runs the job, logs collects each appLogs opDescription, and flag reads a contract's
 * isallowoverpay from the output.
 */
package kd.scmc.conm.opplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class PmContractPayAccordSettingOpTest extends JobTest {

    /**
     * Audited (C) and valid (B) fragment that opens a payentry array; the caller appends the first
     * row's isprepay value and closes it.
     */
    private static final String AUDITED = "billstatus:'C',validstatus:'B',payentry:[{isprepay:";

    private static JsonNode set(String bills, String ids) {
        return run("{" + bind("conm_purcontract", "payaccordsetting", PmContractPayAccordSettingOp.class.getName())
                + ",data:{conm_purcontract:[" + bills + "]},run:{entity:'conm_purcontract',operation:'payaccordsetting',ids:["
                + ids + "]}}");
    }

    private static List<String> logs(JsonNode out) {
        List<String> logs = new ArrayList<>();
        out.path("appLogs").forEach(log -> logs.add(log.path("opDescription").asText()));
        return logs;
    }

    private static boolean flag(JsonNode out, long id) {
        return bill(out, "conm_purcontract", id).path("isallowoverpay").asBoolean();
    }

    @Test
    void flipsOverpayAndRefusesTypeControlAndChanging() {
        // Contract 1 goes from false to true. Contract 2 has type excutecontrol M while its flag
        // is true and is refused. Contract 3 has changestatus B and is refused.
        JsonNode out = set("{id:1,billno:'PC-1',org:{id:100},isallowoverpay:false," + AUDITED + "false},{isprepay:true}]},"
                + "{id:2,billno:'PC-2',org:{id:100},isallowoverpay:true,type:{excutecontrol:'M'}},"
                + "{id:3,isallowoverpay:false,changestatus:'B'}", "1,2,3");
        assertEquals(List.of(1L), success(out));
        assertEquals(List.of("合同类型的合同控制不是“总金额、数量、单价”时，“允许超额付款”应为是。", "请选择变更状态不等于变更中的数据。"), errors(out));
        // Contract 1 is flipped. Refused contracts 2 and 3 keep their values.
        assertEquals(List.of(true, true, false), List.of(flag(out, 1), flag(out, 2), flag(out, 3)));
        assertEquals("IsAllowOverPayChangeEvent", out.path("events").path(0).path("event").asText());
        // Only bill 1 is evented, with the new value true. It is audited and valid and has a
        // prepay row.
        assertEquals("{\"entityno\":\"conm_purcontract\",\"isallowoverpay\":\"true\",\"billids\":\"[1]\","
                + "\"entityNumber\":\"conm_purcontract\"}", out.path("events").path(0).path("payload").asText());
        // The refusal of PC-2 is logged with its bill number, alongside PC-1's change from no to
        // yes.
        assertEquals(List.of("采购合同“PC-2” 的合同类型的合同控制不是“总金额、数量、单价”时，“允许超额付款”应为是。",
                "单据编号PC-1，允许超额付款由“否”更改为“是”。"), logs(out));
    }

    @Test
    void firstSetFlagDecidesForAllAndOnlyValidPrepayContractsAreEvented() {
        // Contract 2 is the first bill with isallowoverpay set (true), so the target is false for
        // every bill. Contract 2 has validstatus A and contract 1 has no prepay row.
        JsonNode out = set("{id:1,billno:'PC-1',org:{id:100}," + AUDITED + "false}]},"
                + "{id:2,isallowoverpay:true,type:{excutecontrol:'M&N&P'},billstatus:'C',validstatus:'A',payentry:[{isprepay:true}]},"
                + "{id:3,isallowoverpay:false," + AUDITED + "true}]}", "1,2,3");
        assertEquals(List.of(1L, 2L, 3L), success(out));
        assertEquals(List.of(false, false, false), List.of(flag(out, 1), flag(out, 2), flag(out, 3)));
        // Only contract 3 is audited, valid and holds a prepay row, so one event carries billids
        // [3] with false.
        assertEquals(1, out.path("events").size());
        assertTrue(out.path("events").path(0).path("payload").asText().contains("\"isallowoverpay\":\"false\",\"billids\":\"[3]\""));
        // bills without org get no log
        assertEquals(List.of("单据编号PC-1，允许超额付款由“是”更改为“否”。"), logs(out));
    }
}
