/*
 * Checks that the suppliers on material rows and payment plan rows fall within the contract's
 * supplier scope. validate builds that scope for each bill from the order supplier and every
 * non-cancel supplier entry row. It then hands the scope to validateEntrySupplier once for
 * billentry and once for payentry. Cancel rows are ignored both when the scope is built and when
 * rows are checked.
 */
package kd.scmc.conm.validation.contract;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.conm.enums.ChangeTypeEnum;

/**
 * @Description 合同中物料明细分录、付款计划分录中的供应商，都要在订货供应商和供应商分录的供应商范围中。
 */
public class PurContractSupplierScopeValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();

			//订货供应商 供应商范围
			DynamicObject supplierDO = bill.getDynamicObject("supplier");
			Set<Long> supplierIdSet = new HashSet<>(4);
			if (supplierDO != null) {
				supplierIdSet.add((Long)supplierDO.getPkValue());
			}
			//供应商分录 供应商范围
			DynamicObjectCollection supplierEntry =    bill.getDynamicObjectCollection("supplierentry");
			for (DynamicObject entryRow : supplierEntry) {
				//多乙方供应商
				DynamicObject sSupplier = entryRow.getDynamicObject("ssupplier");
				String changeType = entryRow.getString("schangetype");
				//排除删除行
				if (sSupplier != null && !ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
					supplierIdSet.add((Long)sSupplier.getPkValue());
				}
			}
			DynamicObjectCollection matEntry = bill.getDynamicObjectCollection("billentry");
			DynamicObjectCollection payEntry = bill.getDynamicObjectCollection("payentry");
			validateEntrySupplier(data, matEntry, "entrysupplier","billentrychangetype",supplierIdSet);
			validateEntrySupplier(data, payEntry, "payentrysupplier","payentrychangetype",supplierIdSet);
		}
	}

	/**
	 * 校验分录供应商范围
	 */
	private void validateEntrySupplier(ExtendedDataEntity data, DynamicObjectCollection entry, String entrySupplierName,String changeTypeName,
			Set<Long> supplierIdSet) {
		// An empty scope means neither the header nor the supplier entry names a supplier, so
		// nothing is checked.
		if (ObjectUtils.isEmpty(supplierIdSet)) {
			return;
		}
		if (ObjectUtils.isEmpty(entry) || (entry.size() == 0)) {
			return;
		}
		// The entry's display name fills the message, so one text covers both entries; for
		// example, row index 2 of payentry is reported as row 3.
		String entryName = entry.getDynamicObjectType().getDisplayName().getLocaleValue();
		String msg = ResManager.loadKDString("%1$s第%2$s行的供应商不在多乙方的供应商范围内，请修改。",
				"PurContractSupplierScopeValidator_0",
				"scmc-conm-opplugin", new Object[] {});
		for (int i = 0; i < entry.size(); i++) {
			DynamicObject entryRow = entry.get(i);
			DynamicObject entrySupplier = entryRow.getDynamicObject(entrySupplierName);
			String changeType = entryRow.getString(changeTypeName);
			//排除删除行
			if (entrySupplier != null
					&& !ChangeTypeEnum.CANCEL.getValue().equals(changeType)
					&& !supplierIdSet.contains(entrySupplier.getPkValue())
					) {
				// Each row whose supplier is outside the scope gets its own error; with scope {1},
				// a row holding supplier 2 is reported.
				this.addErrorMessage(data, String.format(msg, entryName, i + 1));
			}
		}
	}
}
