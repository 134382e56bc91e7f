/*
 * Runs the filing application operation plugin through the launcher for audit and unaudit. It
 * checks which bills pass, the error messages, and the filing fields written back to the source
 * purchase contracts and to the application itself.
 */
package kd.scmc.conm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class ContractFilingApplyOpTest extends JobTest {

    private static JsonNode run(String op, String contracts, String bills) {
        // Every run acts as user 7 on ids 1 to 4, with the plugin bound to the given operation of
        // conm_filingapply.
        return run("{user:7," + bind("conm_filingapply", op, ContractFilingApplyOp.class.getName())
                + ",data:{conm_purcontract:[" + contracts + "],conm_filingapply:[" + bills + "]},run:{entity:"
                + "'conm_filingapply',operation:'" + op + "',ids:[1,2,3,4]}}");
    }

    @Test
    void auditFilesSourceContractAndRefusesFiledOne() {
        JsonNode out = run("audit", "{id:5,filingstatus:'A'},{id:6,billno:'PC-6',filingstatus:'B'}",
                "{id:1,srcbillentity:'conm_purcontract',srcbillid:5},{id:2,srcbillentity:'conm_purcontract',srcbillid:6}");
        // Bill 1's source, contract 5, is unfiled and passes. Bill 2's source, contract 6, is
        // already B, so only the already-filed error appears.
        assertEquals(List.of(1L), success(out));
        assertEquals(List.of("来源合同“PC-6”已备案，不允许重复备案。"), errors(out));
        JsonNode pc = bill(out, "conm_purcontract", 5), fa = bill(out, "conm_filingapply", 1);
        assertEquals("B", pc.path("filingstatus").asText());
        assertEquals(7, pc.path("filinger").path("id").asLong());
        // The contract's filing date must equal the application's audit date. Contract 6 must be
        // left without a filer.
        assertEquals(fa.path("auditdate"), pc.path("filingdate"));
        assertEquals(7, fa.path("lastupdateuser").path("id").asLong());
        assertTrue(fa.has("lastupdatetime"));
        assertEquals("", bill(out, "conm_purcontract", 6).path("filinger").asText());
    }

    @Test
    void unauditClearsFilingAndRefusesBillsWithoutSource() {
        JsonNode out = run("unaudit", "{id:5,filingstatus:'B',filinger:{id:3},filingdate:'2024-01-02'}",
                "{id:1,srcbillentity:'conm_purcontract',srcbillid:5},{id:2,srcbillentity:'conm_purcontract'},"
                        + "{id:3,srcbillid:5},{id:4,srcbillentity:'conm_purcontract',srcbillid:99}");
        assertEquals(List.of(1L), success(out));
        // Bill 2 lacks a source id and bill 3 lacks a source entity, so the empty-source message
        // appears twice. Bill 4 points at contract 99, which does not exist.
        assertEquals(List.of("来源合同为空，不允许操作。", "来源合同为空，不允许操作。", "来源合同不存在，请检查。"), errors(out));
        JsonNode pc = bill(out, "conm_purcontract", 5);
        assertEquals("A", pc.path("filingstatus").asText());
        // Unaudit sets the status back to A and clears both filer and filing date to null.
        assertTrue(pc.path("filinger").isNull() && pc.path("filingdate").isNull(), pc.toString());
    }
}
