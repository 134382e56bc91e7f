/*
 * Runs two separate passes over the same data entities and adds Error-level messages. The first
 * pass, only for conm_purcontract entities, rejects a contract whose order supplier has
 * purchasehold set, naming the bill number and the supplier number. The second pass applies only
 * when the contract type has costexpense checked. It then demands payment plan rows when the
 * type's conmprop is the CONTRACT value, and a settlement org on the first material row when that
 * row is an update row.
 */
package kd.scmc.conm.validation.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.ContractPropEnum;

/**
 *采购合同验证
 * 订货供应商：如果该供应商的采购冻结为：是，则提示“合同编号“X”的订货供应商“Y”为“采购冻结”状态，不允许提交。”
 */
public class PurContractBlockedValidator extends AbstractValidator {

	@Override
	public void validate() {

		for (ExtendedDataEntity extend : dataEntities) {
			DynamicObject entity = extend.getDataEntity();

			String entityName = entity.getDataEntityType().getName();

			if ("conm_purcontract".equals(entityName)){

				DynamicObject supplier = entity.getDynamicObject("supplier");
				//供应商采购冻结状态为：是
				if (supplier != null) {
					Boolean  purchasehold = supplier.getBoolean("purchasehold");
					if (purchasehold) {
						String tip = String.format(
								ResManager.loadKDString("合同编号“%1$s”的订货供应商“%2$s”为“采购冻结”状态，不允许提交。", "PurContractBlockedValidator_0", "scmc-conm-opplugin", new Object[] {}),
								entity.getString("billno"), supplier.getString("number"));
						addMessage(extend, tip, ErrorLevel.Error);
					}

				}

			}
		}

		/*
		 *合同类型勾选了费用支出时：
		 *如果合同属性是合同，付款计划不能为空，提示：请录入付款计划。
		 *采购合同物料明细第1行为变更行时，结算组织必录。
		 */
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();

			// Null bills are skipped here so that getDynamicObject below is never called on null.
			if (bill == null) {
				continue;
			}
			//合同类型
			DynamicObject type = bill.getDynamicObject("type");

			if (type != null && type.getBoolean("costexpense")) {
				//合同类型勾选了费用支出并且合同属性是合同
				if (type.containsProperty("conmprop") && ContractPropEnum.CONTRACT.getValue().equals(type.getString("conmprop"))) {

					DynamicObjectCollection payentrys = bill.getDynamicObjectCollection("payentry");

					// A missing payentry collection gives no message; only an existing but empty
					// one does.
					if (payentrys != null && payentrys.isEmpty()) {
						// 请录入付款计划。
						String tip = String.format(ResManager.loadKDString("请录入付款计划。", "PurContractBlockedValidator_2", "scmc-conm-opplugin", new Object[] {}));
						addMessage(data, tip, ErrorLevel.Error);
					}
				}

				// This check is keyed on entityKey rather than on the entity type name that the
				// first pass reads.
				if ("conm_purcontract".equals(entityKey)){
					DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
					if (billentrys != null && (!billentrys.isEmpty())) {
						// Only row 0 is inspected, so later update rows without a settlement org
						// are not reported.
						DynamicObject billentry = billentrys.get(0);
						DynamicObject entrysettleorg = billentry.getDynamicObject("entrysettleorg");
						String entryChange = billentry.getString("billentrychangetype");
						// 第1行为变更行时结算组织必录入
						if (entrysettleorg == null && ChangeTypeEnum.UPDATE.getValue().equals(entryChange)) {

							String tip = String.format(ResManager.loadKDString("请在物料明细第1行录入结算组织。", "PurContractBlockedValidator_3", "scmc-conm-opplugin", new Object[] {}));
							addMessage(data, tip, ErrorLevel.Error);
						}
					}
				}

			}
		}
	}
}
