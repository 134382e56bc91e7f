/*
 * Sales contract operation plug-in that loads the pay entry amount fields and registers an
 * AmountPlanValidator configured with this bill's field names.
 */
package kd.scmc.conm.opplugin.contract;

import java.util.HashMap;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.opplugin.AmountPlanValidator;

/**
 * 销售合同-金额计划校验操作插件
 */
public class SmContractAmountPlanOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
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
        // The settings map tells the shared validator which fields to read: pay entries in
        // payentry, with amount payamount and change type payentrychangetype, the bill entry
        // billentry, the total totalallamount, and salconm as the plan type. The appid and
        // viewtype values are passed through as given.
        HashMap<String, Object> map = new HashMap<>();
        map.put("appid", "04FF=O0EMI=4");
        map.put("viewtype", "15");
        map.put("entrynum", "payentry");
        map.put("billentrynum", "billentry");
        map.put("amount", "payamount");
        map.put("changetype", "payentrychangetype");
        map.put("totalallamount", "totalallamount");
        map.put("plantype", "salconm");
        amountPlanValidator.setValidation(map);
        e.addValidator(amountPlanValidator);
    }
}
