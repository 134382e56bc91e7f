/*
 * Tests ReviewApplyOp by building a JSON job of seed bills plus one operation run, then checking
 * which review applies succeed, the error texts, and the reviewstatus and reviewdate left on the
 * source purchase contracts. Each test seeds conm_purcontract rows and conm_reviewapply rows that
 * point at them through SRC.
 */
package kd.scmc.conm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class ReviewApplyOpTest extends JobTest {

    /**
     * Prefix of a review-apply fragment; appending a contract id makes that purchase contract the
     * apply's source.
     */
    private static final String SRC = "srcbillentity:'conm_purcontract',srcbillid:";

    /**
     * The job has three parts: the binding of ReviewApplyOp to op on conm_reviewapply, the seed
     * data, and a run of op over the listed ids.
     */
    private static JsonNode run(String op, String data, String ids) {
        return run("{" + bind("conm_reviewapply", op, ReviewApplyOp.class.getName()) + ",data:{" + data
                + "},run:{entity:'conm_reviewapply',operation:'" + op + "',ids:[" + ids + "]}}");
    }

    @Test
    void operationsSetReviewStatusOfSourceContract() {
        String data = "conm_purcontract:[{id:5,reviewstatus:'A'},{id:6,billno:'PC-6',reviewstatus:'C'}],"
                + "conm_reviewapply:[{id:1," + SRC + "5},{id:2," + SRC + "6},{id:3,srcbillid:5}]";
        String refused = "来源合同“PC-6”已评审通过，不允许重复评审。", empty = "来源合同为空，不允许操作。";
        // Each case holds the operation, the expected status of contract 5 and the expected status
        // of contract 6. Contract 6 starts at C, so only invalid and bizcancel move it, to D.
        String[][] cases = {{"save", "B", "C"}, {"submit", "B", "C"}, {"audit", "C", "C"},
                {"invalid", "D", "D"}, {"bizcancel", "D", "D"}, {"unaudit", "A", "C"}};
        for (String[] c : cases) {
            JsonNode out = run(c[0], data, "1,2,3");
            // save and submit are the only listed operations starting with "s". They alone refuse
            // apply 2 because contract 6 is already at C. Apply 3 has no srcbillentity and fails
            // every operation with the empty-source message.
            boolean checked = c[0].startsWith("s");
            assertEquals(checked ? List.of(1L) : List.of(1L, 2L), success(out), c[0]);
            assertEquals(checked ? List.of(refused, empty) : List.of(empty), errors(out), c[0]);
            JsonNode pc = bill(out, "conm_purcontract", 5);
            assertEquals(c[1], pc.path("reviewstatus").asText(), c[0]);
            assertEquals(c[2], bill(out, "conm_purcontract", 6).path("reviewstatus").asText(), c[0]);
            // A reviewdate is expected only after audit, invalid and bizcancel.
            assertEquals(c[0].matches("audit|invalid|bizcancel"), pc.hasNonNull("reviewdate"), c[0]);
        }
    }

    @Test
    void deleteLeavesNotPassedOnlyWhenAStatusDReviewRemains() {
        // Deleting applies 1 and 3: contract 5 keeps apply 2 with billstatus D, so it becomes D.
        // Contract 6's remaining D apply 4 points at a sales contract and apply 7 is C, so
        // contract 6 falls back to A.
        JsonNode out = run("delete", "conm_purcontract:[{id:5,reviewstatus:'B'},{id:6,reviewstatus:'B'}],"
                + "conm_reviewapply:[{id:1," + SRC + "5},{id:2,billstatus:'D'," + SRC + "5},{id:3," + SRC + "6},"
                + "{id:4,billstatus:'D',srcbillentity:'conm_salcontract',srcbillid:6},{id:7,billstatus:'C'," + SRC + "6}]",
                "1,3");
        assertEquals(List.of(1L, 3L), success(out));
        assertEquals("D", bill(out, "conm_purcontract", 5).path("reviewstatus").asText());
        assertEquals("A", bill(out, "conm_purcontract", 6).path("reviewstatus").asText());
        // The deleted apply no longer appears in the output data.
        assertEquals(null, bill(out, "conm_reviewapply", 1));
    }
}
