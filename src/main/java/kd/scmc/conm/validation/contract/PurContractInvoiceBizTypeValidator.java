/*
 * Compares the invoice category on the purchase contract's invoice business type with the
 * supplier's invoice category, and reports a mismatch by their numbers.
 */
package kd.scmc.conm.validation.contract;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 采购合同提交校验：发票业务类型的发票类别须与订货供应商的发票类别一致。
 */
public class PurContractInvoiceBizTypeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject bizType = bill.getDynamicObject("invoicebiztype");
            DynamicObject supplier = bill.getDynamicObject("supplier");
            // Bills missing either reference are not checked.
            if (bizType == null || supplier == null) {
                continue;
            }
            DynamicObject typeCategory = bizType.getDynamicObject("invoicecategory");
            DynamicObject supplierCategory = supplier.getDynamicObject("invoicecategory");
            // A missing category on either side also passes. Categories are compared by primary
            // key value, so the same id loaded into two different objects still matches.
            if (typeCategory != null && supplierCategory != null
                    && !Objects.equals(typeCategory.getPkValue(), supplierCategory.getPkValue())) {
                String msg = ResManager.loadKDString("发票业务类型“%1$s”的发票类别与订货供应商“%2$s”的发票类别不一致，请修改。", "PurContractInvoiceBizTypeValidator_0", "scmc-conm-opplugin", new Object[0]);
                // The message names the business type and the supplier by their number fields,
                // with one message per bill.
                addMessage(data, String.format(msg, bizType.getString("number"), supplier.getString("number")), ErrorLevel.Error);
            }
        }
    }
}
