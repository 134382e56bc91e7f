/*
 * Rejects a contract whose applicable scope is the chosen-organization option when every row of
 * its applicable-organization entry is marked for cancellation. validate passes each bill to
 * checkIsAllCancel, so bills are judged independently and each failing bill gets one error.
 */
package kd.scmc.conm.validation.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.ContractSuitScopeEnum;

/**
 * description: 适用组织校验
 */
public class XContractSuitOrgValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.getDataEntities()) {
            checkIsAllCancel(extend);
        }
    }

    /**
     * 校验适用组织变更方式是否全部为删减
     */
    private void checkIsAllCancel(ExtendedDataEntity extend) {
        DynamicObject bill = extend.getDataEntity();
        String suitScope = bill.getString("suitscope");
        // Bills with any other scope value are not checked, whatever their entry rows hold.
        if (ContractSuitScopeEnum.CHOSENORG.getValue().equals(suitScope)) {
            DynamicObjectCollection suitOrgEntrys = bill.getDynamicObjectCollection("suitentry");
            // An empty entry passes, since with no rows the all-cancel error is never raised.
            if (!suitOrgEntrys.isEmpty()) {
                boolean isAllCancel = true;
                // The loop stops at the first row whose change type is not CANCEL. For example,
                // rows CANCEL, UPDATE, CANCEL clear isAllCancel at the second row, while three
                // CANCEL rows raise the error.
                for (int i = 0; i < suitOrgEntrys.size(); i++) {
                    DynamicObject suitOrgEntry = suitOrgEntrys.get(i);
                    if (!ChangeTypeEnum.CANCEL.getValue().equals(suitOrgEntry.getString("suitentrychangetype"))) {
                        isAllCancel = false;
                        break;
                    }
                }
                if (isAllCancel) {
                    addMessage(extend, ResManager.loadKDString("适用组织分录不允许全部取消。", "XContractSuitOrgValidator_0", "scmc-conm-opplugin", new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }
}
