/*
 * Submits two purchase contracts against seeded supplier and invoice-business-type data. The
 * accepted bill gets status B, with its provider, invoice and receive parties filled from its
 * supplier, while the other bill is refused.
 */
package kd.scmc.conm.opplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class PmContractSubmitOpTest extends JobTest {

    /**
     * Supplier 10 carries invoicecategory 7, which matches the seeded bd_invoicebiztype 70.
     */
    private static final String SUPPLIER = "supplier:{id:10,number:'S1',invoicecategory:{id:7}}";

    @Test
    void submitFillsPartiesFromSupplierAndRefusesBadBill() {
        JsonNode out = run("{" + bind("conm_purcontract", "submit", PmContractSubmitOp.class.getName()) + ","
                + "data:{bd_supplier:[{id:10,entry_linkman:[{id:101,isdefault_linkman:false},{id:102,isdefault_linkman:true}],"
                + "entry_address:[{id:103,address:'1 Harbour Road',isdefault:true}]}],"
                + "bd_invoicebiztype:[{id:70,invoicecategory:{id:7}}],"
                + "conm_purcontract:[{id:1,billno:'PC-1'," + SUPPLIER + ",billentry:[{id:11,entrysettleorg:{id:100}}]},"
                + "{id:2,billno:'PC-2',billstatus:'A',mulparty2nd:true," + SUPPLIER + ",billentry:[{id:21,entrysettleorg:{id:100}}]}]},"
                + "run:{entity:'conm_purcontract',operation:'submit',ids:[1,2]}}");
        // Contract 2 has mulparty2nd true and no supplier entry, so it is refused with that
        // message and keeps billstatus A.
        assertEquals(List.of(1L), success(out));
        assertEquals(List.of("供应商分录不允许为空。"), errors(out));
        JsonNode pc1 = bill(out, "conm_purcontract", 1);
        assertEquals("B", pc1.path("billstatus").asText());
        assertEquals(10, pc1.path("providersupplier").path("id").asLong());
        assertEquals(10, pc1.path("invoicesupplier").path("id").asLong());
        assertEquals(10, pc1.path("receivesupplier").path("id").asLong());
        // Link man 102 is picked because it is the default, over 101.
        assertEquals(102, pc1.path("providerlinkman").path("id").asLong());
        // The provider address is copied from supplier 10's default address row.
        assertEquals("1 Harbour Road", pc1.path("provideraddress").asText());
        // Invoice business type 70 is found through the shared invoice category 7.
        assertEquals(70, pc1.path("invoicebiztype").path("id").asLong());
        assertEquals("A", bill(out, "conm_purcontract", 2).path("billstatus").asText());
    }
}
