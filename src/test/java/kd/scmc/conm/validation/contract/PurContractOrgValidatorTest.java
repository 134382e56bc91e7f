/*
 * Binds PurContractOrgValidator to submit and checks row demand, receiving and settlement orgs
 * against the bos_org_biz links from the bill's org; a JSON parameter of flags turns each check
 * on, so the tests differ only in that parameter.
 */
package kd.scmc.conm.validation.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class PurContractOrgValidatorTest extends JobTest {

    /** Org 100 buys for 200, receives into 300, settles through 400; bill 2's row 2 uses the wrong kind of each. */
    private static JsonNode submit(String parameter) {
        // Bill 1's second row uses org 100 itself and still passes; bill 2's first row leaves
        // receiving and settlement orgs empty; bill 3 has no header org.
        return run("{" + bindValidator("conm_purcontract", "submit", PurContractOrgValidator.class, parameter) + ","
                + "data:{bos_org_biz:[{fromorg:{id:200},toorg:{id:100},toviewtype:'02'},"
                + "{fromorg:{id:100},toorg:{id:300},fromviewtype:'02',toviewtype:'05'},"
                + "{fromorg:{id:100},toorg:{id:400},fromviewtype:'02',toviewtype:'10'}],conm_purcontract:["
                + "{id:1,org:{id:100},billentry:[{entryreqorg:{id:200},entryinvorg:{id:300},entrysettleorg:{id:400}},"
                + "{entryreqorg:{id:100},entryinvorg:{id:100},entrysettleorg:{id:100}}]},"
                + "{id:2,org:{id:100},billentry:[{entryreqorg:{id:200}},"
                + "{entryreqorg:{id:300,number:'O3'},entryinvorg:{id:400,number:'O4'},entrysettleorg:{id:300,number:'O3'}}]},"
                + "{id:3,billentry:[{entryreqorg:{id:9},entryinvorg:{id:9},entrysettleorg:{id:9}}]}]},"
                + "run:{entity:'conm_purcontract',operation:'submit',ids:[1,2,3]}}");
    }

    @Test
    void submitRefusesRowWhoseDemandOrgIsNotServedByThePurchasingOrg() {
        JsonNode out = submit("{\"ischeckreqorg\":\"true\"}");
        // Only bill 2's row 2, whose demand org is 300, is refused.
        assertEquals(List.of(1L, 3L), success(out));
        assertEquals(List.of("物料明细第2行的需求组织“O3”不是采购组织可用的需求组织。"), errors(out));
        // A passing bill moves to billstatus B.
        assertEquals("B", bill(out, "conm_purcontract", 1).path("billstatus").asText());
    }

    @Test
    void receiveAndSettleOrgsCheckedOnlyUnderTheirOwnFlags() {
        // TRUE in upper case still turns a check on, while "no" leaves the demand-org check off,
        // so org 300 as demand org goes unreported.
        JsonNode out = submit("{\"ischeckrecorg\":\"TRUE\",\"ischecksettleorg\":\"true\",\"ischeckreqorg\":\"no\"}");
        assertEquals(List.of(1L, 3L), success(out));
        assertEquals(List.of("物料明细第2行的收货组织“O4”不是采购组织可用的收货组织。",
                "物料明细第2行的结算组织“O3”不是采购组织可用的结算组织。"), errors(out));
    }
}
