/*
 * Flags each purchase contract whose allow-overpayment switch is off while its contract type's
 * execution control is anything other than the AMOUNT_QTY_PRICE value. preparePropertys adds the
 * two fields that validate reads, so both are loaded before the loop runs.
 */
package kd.scmc.conm.validation.contract;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.conm.enums.ExcuteControlEnum;

/**
 * @Description 采购合同：
 * 合同类型的合同控制不是“总金额、数量、单价”时，
 * 允许超额付款需修改为“是”。
 */
public class PurContractAllowOverPayValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("isallowoverpay");
		preparePropertys.add("type");
		return preparePropertys;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();

			boolean isAllowOverPay = bill.getBoolean("isallowoverpay");
			// Only contracts that forbid overpayment are checked, and a contract with no type set
			// passes without a message.
			if (!isAllowOverPay) {
				DynamicObject conmType = bill.getDynamicObject("type");
				if (conmType != null) {
					String excutecontrol = conmType.getString("excutecontrol");
					// An execution control of null also differs from the enum value, so it is
					// reported too.
					if (!ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(excutecontrol)) {
						this.addErrorMessage(
								data,
								ResManager.loadKDString(
										"合同类型的合同控制不是“总金额、数量、单价”时，允许超额付款需修改为“是”。",
										"PurContractAllowOverPayValidator_0",
										"scmc-conm-opplugin", new Object[] {}));
					}
				}
			}
		}
	}
}
