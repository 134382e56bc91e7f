/*
 * Requires at least one supplier entry row when a purchase contract marked as multi-party
 * (mulparty2nd) is submitted. Only the submit operation key triggers the check; every other key
 * falls to the default branch and adds nothing.
 */
package kd.scmc.conm.validation.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * @Description
 * 提交时，如果选中了多乙方合同，供应商分录至少有一笔数据，没有则提示“供应商分录不允许为空”；
 * 如果不是多乙方合同则不用判断。
 */
public class PurContractSupplierValidator extends AbstractValidator {

	@Override
	public void validate() {
		String operateKey = getOperateKey();
		switch (operateKey) {
		case "submit":

			for (ExtendedDataEntity data : this.dataEntities) {
				DynamicObject bill = data.getDataEntity();

				if (bill != null) {
					//多乙方
					Boolean mulparty2nd = bill.getBoolean("mulparty2nd");

					if (mulparty2nd) {
						DynamicObjectCollection supplierentry = bill.getDynamicObjectCollection("supplierentry");
						// A missing collection and an empty one are both reported with the same
						// Error message.
						if (supplierentry == null || supplierentry.isEmpty()) {
							this.addMessage(data, ResManager.loadKDString("供应商分录不允许为空。",
									"PurContractSupplierValidator_0", "scmc-conm-opplugin", new Object[] {}),
										ErrorLevel.Error);
						}
					}
				}
			}
			break;

		default:
			break;
		}
	}
}
