/*
 * Runs SaveOp on four conm_salcontract bills as user 7 and expects only the bill with billstatus A
 * and no changestatus to be saved, stamped with that user and an update time.
 */
package kd.scmc.conm.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class SaveOpTest extends JobTest {

    @Test
    void saveStampsOpenBillAndRefusesSubmittedAuditedOrChanging() {
        JsonNode out = run("{user:7," + bind("conm_salcontract", "save", SaveOp.class.getName())
                + ",data:{conm_salcontract:[{id:1,billstatus:'A'},{id:2,billstatus:'B'},{id:3,billstatus:'C'},"
                + "{id:4,billstatus:'A',changestatus:'B'}]},run:{entity:'conm_salcontract',operation:'save',ids:[1,2,3,4]}}");
        assertEquals(List.of(1L), success(out));
        String done = "单据已提交或已审核，不允许保存。";
        // Billstatus B and C share the submitted-or-audited refusal; bill 4, though at billstatus
        // A, is refused for its changestatus B.
        assertEquals(List.of(done, done, "单据变更中，不能保存。"), errors(out));
        JsonNode saved = bill(out, "conm_salcontract", 1);
        assertEquals(7, saved.path("lastupdateuser").path("id").asLong());
        assertTrue(saved.hasNonNull("lastupdatetime"));
        // A refused bill gets no stamp.
        assertFalse(bill(out, "conm_salcontract", 2).has("lastupdateuser"));
    }
}
