/*
 * Binds SalContractValidator to submit with a parameter that turns on the operator check against
 * bd_operatorgroup sales groups or the material and config-code check under the type's biztype;
 * org 100 has foperatorgroupisolate on, org 101 not.
 */
package kd.scmc.conm.validation.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class SalContractValidatorTest extends JobTest {

    private static final String OP = "operator:{operatornumber:'OP6',operatorid:{id:6}}";
    /**
     * Operator 5 is valid and 6 marked invalid in each operator group built from ROWS.
     */
    private static final String ROWS = "entryentity:[{operator:{id:5}},{operator:{id:6},invalid:true}]";
    private static final String T = "type:{biztype:{number:'212'}}";

    private static JsonNode submit(String parameter, String bills, long... ids) {
        return run("{" + bindValidator("conm_salcontract", "submit", SalContractValidator.class, parameter) + ","
                + "appParameters:{'100':{foperatorgroupisolate:true}},data:{bd_operatorgroup:[{id:1,createorg:{id:101},"
                + "operatorgrouptype:'SALEGRP'," + ROWS + "},{id:2,createorg:{id:101},operatorgrouptype:'PURGRP',"
                + "entryentity:[{operator:{id:7}}]}],bd_material:[{id:51,number:'M2',serviceattribute:[{fbasedataid_id:1}]}],"
                + "conm_salcontract:[" + bills + "]},run:{entity:'conm_salcontract',operation:'submit',ids:"
                + java.util.Arrays.toString(ids) + "}}");
    }

    @Test
    void submitRefusesOperatorOutsideSalesGroupWithIsolationOnOrOutsideOrgSalesGroupsWithout() {
        // Bills 1 and 3 carry this M2 row yet pass, with only the operator check on.
        String bad = ",billentry:[{material:{masterid:{id:51,number:'M2'}}}]";
        JsonNode out = submit("{\"ischeckoperator\":\"true\"}",
                "{id:1,org:{id:100}," + T + ",operator:{operatorid:{id:5}},operatorgroup:{" + ROWS + "}" + bad + "},"
                + "{id:2,org:{id:100}," + T + "," + OP + ",operatorgroup:{" + ROWS + "}},"
                + "{id:3,org:{id:101}," + T + ",operator:{operatorid:{id:5}}" + bad + "},"
                + "{id:4,org:{id:101}," + T + "," + OP + ",operatorgroup:{" + ROWS + "}},"
                + "{id:5,org:{id:101}," + T + ",operator:{operatornumber:'OP7',operatorid:{id:7}}},"
                + "{id:6,org:{id:101}," + OP + "}", 1, 2, 3, 4, 5, 6);
        // Bill 2 (org 100) refuses OP6 within its own operator group; bill 4 (org 101) refuses OP6
        // and bill 5 OP7 within the org's sales groups, 7 being only in the PURGRP group; bill 6,
        // without a type, passes.
        assertEquals(List.of(1L, 3L, 6L), success(out));
        assertEquals(List.of("“OP6”不是当前登录用户所在的销售组内有效的销售员。", "“OP6”不是销售组织范围内有效的销售员。",
                "“OP7”不是销售组织范围内有效的销售员。"), errors(out));
        assertEquals("B", bill(out, "conm_salcontract", 3).path("billstatus").asText());
    }

    @Test
    void serviceContractNeedsServiceMaterialAndConfiguredPartNeedsCode() {
        // m1 is left open: callers add masterid fields such as configproperties before closing
        // masterid and material.
        String m1 = "material:{masterid:{id:50,number:'M1',serviceattribute:[{fbasedataid_id:1194029708862343168}]";
        JsonNode out = submit("{\"ischeckmaterial\":\"true\"}",
                "{id:1,org:{id:100}," + T + "," + OP + ",operatorgroup:{" + ROWS + "},billentry:[{" + m1 + "}}}]},"
                + "{id:2,org:{id:100}," + T + ",billentry:[{" + m1 + "}}},{material:{masterid:{id:51,number:'M2'}}}]},"
                + "{id:3,org:{id:100},type:{biztype:{number:'213'}},billentry:[{material:{masterid:{id:51,number:'M2'}}}]},"
                + "{id:4,org:{id:100}," + T + ",billstatus:'B',billentry:[{" + m1 + ",configproperties:'2'}}},"
                + "{" + m1 + ",configproperties:'2'}},configuredcode:{id:8}}]}", 1, 2, 3, 4);
        // Under biztype 212 bill 1's M1 passes and bill 2's M2 row is refused; bill 3 under 213
        // passes with M2; in bill 4 only the M1 row with configproperties 2 and no configuredcode
        // is refused.
        assertEquals(List.of(1L, 3L), success(out));
        assertEquals(List.of("业务类型为“服务”时，物料的业务属性必须也是服务。", "物料“M1”的配置属性为配置件，请录入配置号。"), errors(out));
    }
}
