/*
 * Adds a payment-plan amount check to a contract operation by configuring an AmountPlanValidator,
 * and requests the bill fields that this configuration refers to so they are loaded.
 */
package kd.scmc.conm.opplugin.contract;

import java.util.HashMap;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.opplugin.AmountPlanValidator;

/**
 * @Description 付款计划金额校验 操作插件
 */
public class PmContractAmountPlanOp extends AbstractOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The payment entry, its amount and change type, the total amount and the org are
        // requested so they are present on the entities being checked.
        e.getFieldKeys().add("payentry");
        e.getFieldKeys().add("totalallamount");
        e.getFieldKeys().add("payamount");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("payentrychangetype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        AbstractValidator amountPlanValidator = new AmountPlanValidator();
        // The validator receives its settings as key-value pairs. The entrynum, amount, changetype
        // and totalallamount values name fields requested in onPreparePropertys.
        HashMap<String, Object> map = new HashMap<>();
        map.put("appid","04FF=O0EMI=4");
        map.put("viewtype","02");
        map.put("entrynum","payentry");
        map.put("billentrynum","billentry");
        map.put("amount","payamount");
        map.put("changetype","payentrychangetype");
        map.put("totalallamount","totalallamount");
        map.put("plantype","purconm");
        amountPlanValidator.setValidation(map);
        e.addValidator(amountPlanValidator);
    }
}
