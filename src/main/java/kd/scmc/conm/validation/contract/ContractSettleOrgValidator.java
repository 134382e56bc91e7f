/*
 * Checks that a contract's material entry names a settlement organisation. It looks only at the
 * first row whose change type is not cancel.
 */
package kd.scmc.conm.validation.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.conm.enums.ChangeTypeEnum;

/**
 * 合同提交校验：物料明细第一个未取消的行必须录入结算组织。
 */
public class ContractSettleOrgValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObjectCollection entrys = data.getDataEntity().getDynamicObjectCollection("billentry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                // Cancelled rows are skipped, so a cancelled first line does not decide the
                // result.
                if (ChangeTypeEnum.CANCEL.getValue().equals(entry.getString("billentrychangetype"))) {
                    continue;
                }
                // Only the first row that is not cancelled is checked.
                if (entry.getDynamicObject("entrysettleorg") == null) {
                    String msg = ResManager.loadKDString("请在物料明细第%1$s行录入结算组织。", "ContractSettleOrgValidator_0", "scmc-conm-opplugin", new Object[0]);
                    // The row number shown is the 1-based position in the whole entry, counting
                    // cancelled rows. For example, if row 1 is cancelled and row 2 lacks an
                    // organisation, the message says row 2.
                    addMessage(data, String.format(msg, i + 1), ErrorLevel.Error);
                }
                // The loop also stops here when the row passes, so later rows are never checked. A
                // bill whose rows are all cancelled gets no message.
                break;
            }
        }
    }
}
