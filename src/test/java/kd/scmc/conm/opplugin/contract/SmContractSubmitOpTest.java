/*
 * Submits six sales contracts and checks the order of the errors and how receiving, settling and
 * paying parties are filled from customer 20. Contracts 2 to 5 each break one rule.
 */
package kd.scmc.conm.opplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class SmContractSubmitOpTest extends JobTest {

    @Test
    void submitFillsPartiesFromCustomerAndRefusesBadBills() {
        // Customer 20 has two link men and two addresses; 202 and A2 are the default ones.
        JsonNode out = run("{" + bind("conm_salcontract", "submit", SmContractSubmitOp.class.getName()) + ","
                + "data:{bd_customer:[{id:20,entry_linkman:[{id:201},{id:202,isdefault_linkman:true}],"
                + "entry_address:[{id:203,address:'A1'},{id:204,address:'A2',isdefault:true}]}],"
                + "conm_salcontract:[{id:1,customer:{id:20},"
                + "billentry:[{id:11,material:{id:30,masterid:{id:31,configproperties:'2'}}}]},"
                + "{id:2,billno:'SC-2',customer:{id:22,number:'C2',salehold:true}},"
                + "{id:3,biztimebegin:'2024-02-01',biztimeend:'2024-01-01'},{id:4,suitscope:'B'},"
                + "{id:5,billentry:[{id:51,material:{id:30,masterid:{id:31}},configuredcode:{id:6,number:'CC',material:{id:32}}}]},"
                + "{id:6,customer:{id:20},reccustomer:{id:21},reclinkman:{id:9},receiveaddress:'own'}]},"
                + "run:{entity:'conm_salcontract',operation:'submit',ids:[1,2,3,4,5,6]}}");
        // Contract 2's customer has salehold true, contract 3 begins after it ends, contract 4 has
        // suitscope B without suit rows, and contract 5's configured code belongs to material 32
        // rather than the row's master 31. The messages come in this order, not in bill order.
        assertEquals(List.of(1L, 6L), success(out));
        assertEquals(List.of("合同编号“SC-2”的订货客户“C2”为“销售冻结”状态，不允许提交。", "适用组织分录不允许为空，请填写“组织编码”。",
                "起始日期不能晚于截止日期，请修改。", "物料明细第1行的配置号“CC”不属于该行物料。"), errors(out));
        JsonNode sc1 = bill(out, "conm_salcontract", 1);
        assertEquals("B", sc1.path("billstatus").asText());
        for (String party : new String[] {"reccustomer", "settlecustomer", "payingcustomer"}) {
            assertEquals(20, sc1.path(party).path("id").asLong(), party);
        }
        assertEquals(202, sc1.path("reclinkman").path("id").asLong());
        // Contract 1 had no receiving link man or address, so both are taken from the customer's
        // defaults.
        assertEquals("A2", sc1.path("receiveaddress").asText());
        // a named receiving customer keeps its own link man and address
        JsonNode sc6 = bill(out, "conm_salcontract", 6);
        assertEquals(9, sc6.path("reclinkman").path("id").asLong());
        assertEquals("own", sc6.path("receiveaddress").asText());
        assertEquals(20, sc6.path("settlecustomer").path("id").asLong());
        // Refused contract 2 was seeded without a billstatus and still has none.
        assertEquals("", bill(out, "conm_salcontract", 2).path("billstatus").asText());
    }
}
