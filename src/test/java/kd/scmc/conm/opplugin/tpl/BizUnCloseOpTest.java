/*
 * Runs BizUnCloseOp on an unclose operation of conm_purcontract over three bills and expects only
 * the one with closestatus B to pass, ending with closestatus A.
 */
package kd.scmc.conm.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class BizUnCloseOpTest extends JobTest {

    @Test
    void uncloseReopensClosedBillsAndRefusesOthers() {
        JsonNode out = run("{metadata:{conm_purcontract:{operations:{unclose:{plugins:['" + BizUnCloseOp.class.getName()
                + "'],set:{closestatus:'A'}}}}},data:{conm_purcontract:[{id:1,closestatus:'B'},{id:2,closestatus:'A'},{id:3}]},"
                + "run:{entity:'conm_purcontract',operation:'unclose',ids:[1,2,3]}}");
        assertEquals(List.of(1L), success(out));
        String open = "单据未关闭，不允许反关闭。";
        // Bill 2 with closestatus A and bill 3 with none get the same not-closed refusal.
        assertEquals(List.of(open, open), errors(out));
        assertEquals("A", bill(out, "conm_purcontract", 1).path("closestatus").asText());
    }
}
