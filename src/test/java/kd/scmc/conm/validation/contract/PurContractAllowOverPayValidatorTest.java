/*
 * Binds PurContractAllowOverPayValidator to save and expects only bill 1 to be refused: its type's
 * excutecontrol is M&N and isallowoverpay is unset.
 */
package kd.scmc.conm.validation.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class PurContractAllowOverPayValidatorTest extends JobTest {

    @Test
    void overpayMustBeAllowedUnlessControlIsFull() {
        JsonNode out = run("{" + bindValidator("conm_purcontract", "save", PurContractAllowOverPayValidator.class, "") + ","
                + "data:{conm_purcontract:[{id:1,type:{excutecontrol:'M&N'}},{id:2,type:{excutecontrol:'M&N&P'}},"
                + "{id:3,isallowoverpay:true,type:{excutecontrol:'M'}},{id:4}]},"
                + "run:{entity:'conm_purcontract',operation:'save',ids:[1,2,3,4]}}");
        // Bill 2 under full control M&N&P, bill 3 with overpay allowed and bill 4 without a type
        // all pass.
        assertEquals(List.of(2L, 3L, 4L), success(out));
        assertEquals(List.of("合同类型的合同控制不是“总金额、数量、单价”时，允许超额付款需修改为“是”。"), errors(out));
    }
}
