/*
 * Binds PurContractSouceControlValidator to submit and expects only row 3 of one contract to fail
 * against the pm_sourcelist of its org and supplier.
 */
package kd.scmc.conm.validation.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class PurContractSouceControlValidatorTest extends JobTest {

    /**
     * more is spliced inside masterid, so row(42, ",group:{id:70}") puts the group on the
     * material's master.
     */
    private static String row(long master, String more) {
        return "{material:{isapprovedsupplier:true,masterid:{id:" + master + more + "}}";
    }

    @Test
    void rowsNeedSourceListByMaterialOrGroup() {
        String span = "effectdate:'2024-01-01',expirydate:'2024-12-31',frozenstatus:'A'";
        // Row 41 matches an A entry by material and row 42 a B entry by group 70; row 43's entry
        // has frozenstatus B, row 44 is cancelled and row 45's material lacks isapprovedsupplier.
        JsonNode out = run("{" + bindValidator("conm_purcontract", "submit", PurContractSouceControlValidator.class, "") + ","
                + "data:{pm_sourcelist:[{id:9,status:'C',enable:'1',org:{id:100},supplier:{id:10},entryentity:["
                + "{type:'A',material:{masterid:{id:41}}," + span + "},{type:'B',materialsort:{id:70}," + span + "},"
                + "{type:'A',material:{masterid:{id:43}}," + span.replace("'A'", "'B'") + "}]}],"
                + "conm_purcontract:[{id:1,org:{id:100},supplier:{id:10},biztimebegin:'2024-03-01',type:{isapprovedsupplier:true},"
                + "billentry:[" + row(41, "") + "}," + row(42, ",group:{id:70}") + "}," + row(43, "") + "},"
                + row(44, "") + ",billentrychangetype:'C'},{material:{masterid:{id:45}}}]}]},"
                + "run:{entity:'conm_purcontract',operation:'submit',ids:[1]}}");
        assertEquals(List.of("第3行物料明细不满足货源控制。"), errors(out));
    }
}
