/*
 * Refuses sales contracts whose ordering customer has the salehold flag set. Only bills of the
 * conm_salcontract entity are checked.
 */
package kd.scmc.conm.validation.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 销售合同提交校验：订货客户为“销售冻结”状态时不允许提交。
 */
public class SalContractBlockedValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            // Bills of any other entity are passed over, so binding this validator to other forms
            // has no effect on them.
            if (!"conm_salcontract".equals(bill.getDataEntityType().getName())) {
                continue;
            }
            DynamicObject customer = bill.getDynamicObject("customer");
            // A contract with no customer passes.
            if (customer != null && customer.getBoolean("salehold")) {
                String msg = ResManager.loadKDString("合同编号“%1$s”的订货客户“%2$s”为“销售冻结”状态，不允许提交。", "SalContractBlockedValidator_0", "scmc-conm-opplugin", new Object[0]);
                addMessage(data, String.format(msg, bill.getString("billno"), customer.getString("number")), ErrorLevel.Error);
            }
        }
    }
}
