/*
 * Runs ContractAutoValidTask and checks the operations it issues and the failure messages sent to
 * bill creators. Metadata makes every sales-contract bizvalid fail its validator.
 */
package kd.scmc.conm.opplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;
import kd.scmc.conm.validation.tpl.SaveStatusValidator;

class ContractAutoValidTaskTest extends JobTest {

    /**
     * Audited, validstatus A and of an autovalid type; the caller appends the begin date and
     * closes the quote.
     */
    private static final String DUE = "billstatus:'C',validstatus:'A',type:{id:1,autovalid:true},biztimebegin:'";

    private static JsonNode task(String data) {
        // Attaches SaveStatusValidator to bizvalid on conm_salcontract, so the audited sales
        // contracts fail it.
        return run("{metadata:{conm_salcontract:{operations:{bizvalid:{validators:[{class:'"
                + SaveStatusValidator.class.getName() + "'}]}}}},data:{" + data + "},run:{task:'"
                + ContractAutoValidTask.class.getName() + "'}}");
    }

    @Test
    void dueContractsGetBizvalidAndFailuresGoToCreator() {
        JsonNode out = task("conm_purcontract:[{id:1," + DUE + day(0) + "'}],"
                + "conm_salcontract:[{id:4,billno:'SC-4',creator:{id:7}," + DUE + day(-1) + "'},{id:6," + DUE + day(0) + "'}]");
        // Contracts 4 and 6 go in one operation. Both fail, but only SC-4 has a creator (user 7),
        // so a single message is sent.
        assertEquals(List.of("conm_purcontract bizvalid [1]", "conm_salcontract bizvalid [4,6]"), ops(out));
        assertEquals(2, errors(out).size());
        assertEquals(1, out.path("messages").size());
        JsonNode msg = out.path("messages").path(0);
        assertEquals("[7]", msg.path("userIds").toString());
        // The content is the bill number followed by the validator's message.
        assertEquals("单据SC-4执行失败：单据已提交或已审核，不允许保存。", msg.path("content").asText());
    }

    @Test
    void futureCancelledOrNotAutoContractsAreLeft() {
        JsonNode out = task("conm_purcontract:[{id:1," + DUE + day(-1) + "'},{id:2," + DUE + day(1) + "'},"
                + "{id:3,cancelstatus:'B'," + DUE + day(0) + "'},"
                + "{id:5,billstatus:'C',validstatus:'A',type:{id:2,autovalid:false},biztimebegin:'" + day(0) + "'}]");
        // Contract 1 began yesterday and is kept. Contract 2 begins tomorrow, contract 3 has
        // cancelstatus B, and contract 5's type has autovalid false, so all three are skipped.
        assertEquals(List.of("conm_purcontract bizvalid [1]"), ops(out));
    }
}
