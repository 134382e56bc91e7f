/*
 * Registers XPurContractSubmitValidator in conm_xpurcontract metadata with a row-cancel change
 * model and expects the quantity message for the single added row of one bill.
 */
package kd.scmc.conm.validation.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.scmc.conm.JobTest;

class XPurContractSubmitValidatorTest extends JobTest {

    /** In row-cancel mode an added row without quantity is refused even when no changed row was zeroed. */
    @Test
    void rowCancelRefusesAddedRowWithoutQuantity() {
        // The bill has excutecontrol N and no sourcebillid, and its only row, changetype A, has no
        // qty.
        List<String> errors = errors(run("{metadata:{conm_xpurcontract:{operations:{submit:{validators:[{class:'"
                + XPurContractSubmitValidator.class.getName() + "'}]}}}},data:{msbd_changemodel:[{id:80,"
                + "xbillentity:'conm_xpurcontract',rowcancel:true}],conm_xpurcontract:[{id:1,"
                + "sourcebillentity:'conm_purcontract',type:{id:9,excutecontrol:'N'},billentry:[{id:11,"
                + "billentrychangetype:'A'}]}]},run:{entity:'conm_xpurcontract',operation:'submit',ids:[1]}}"));
        assertEquals(List.of("请填写“物料明细”第1行的“数量”。"), errors);
    }
}
