/*
 * Binds PurContractSupplierScopeValidator to submit and checks that billentry and payentry
 * suppliers are the header supplier or one on supplierentry.
 */
package kd.scmc.conm.validation.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class PurContractSupplierScopeValidatorTest extends JobTest {

    @Test
    void rowSuppliersMustBeInScope() {
        JsonNode out = run("{" + bindValidator("conm_purcontract", "submit", PurContractSupplierScopeValidator.class, "") + ","
                + "data:{conm_purcontract:[{id:1,supplier:{id:10},supplierentry:[{ssupplier:{id:11}},{ssupplier:{id:12},schangetype:'C'}],"
                + "billentry:[{entrysupplier:{id:11}},{entrysupplier:{id:12}},{entrysupplier:{id:13},billentrychangetype:'C'}],"
                + "payentry:[{payentrysupplier:{id:10}},{payentrysupplier:{id:13}}]}]},"
                + "run:{entity:'conm_purcontract',operation:'submit',ids:[1]}}");
        // Supplier 12 is listed only on a cancelled supplierentry row, so billentry row 2 fails;
        // cancelled billentry row 3 is not reported; payentry row 1 passes with header supplier 10
        // and row 2's 13 fails.
        assertEquals(List.of("billentry第2行的供应商不在多乙方的供应商范围内，请修改。",
                "payentry第2行的供应商不在多乙方的供应商范围内，请修改。"), errors(out));
    }
}
