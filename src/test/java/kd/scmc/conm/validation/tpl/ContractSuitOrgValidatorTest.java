/*
 * Binds ContractSuitOrgValidator to submit and checks, for suitscope B, that each suitentry org
 * has the same fpurorderctrl app parameter as the header org.
 */
package kd.scmc.conm.validation.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class ContractSuitOrgValidatorTest extends JobTest {

    @Test
    void rowOrgsMustShareTheOrderControlParameter() {
        // Orgs 100 and 400 have fpurorderctrl on and 200 has none, so row 2 differs; org 300 sits
        // on a cancelled row and is not reported.
        JsonNode out = run("{" + bindValidator("conm_purcontract", "submit", ContractSuitOrgValidator.class, "") + ","
                + "data:{conm_purcontract:[{id:1,suitscope:'B',org:{id:100},suitentry:[{suitorg:{id:100}},{suitorg:{id:200}},"
                + "{suitorg:{id:300},suitentrychangetype:'C'},{suitorg:{id:400}}]},"
                + "{id:2,suitscope:'B',suitentry:[{suitorg:{id:100}},{suitorg:{id:200}}]}]},"
                + "appParameters:{'100':{fpurorderctrl:true},'400':{fpurorderctrl:true}},"
                + "run:{entity:'conm_purcontract',operation:'submit',ids:[1,2]}}");
        // bill 2 has no purchasing org to compare its rows with
        assertEquals(List.of(2L), success(out));
        assertEquals(List.of("“采购组织”与适用组织分录中的第2行“组织”，“合同履行管控>采购订单”参数设置不一致，请修改。"), errors(out));
    }
}
