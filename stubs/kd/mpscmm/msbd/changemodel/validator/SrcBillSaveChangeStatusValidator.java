// Stand-in for the base-data module kd.mpscmm (not product code): refuses saving a bill that is
// being changed.
package kd.mpscmm.msbd.changemodel.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.common.enums.ChangeStatusEnum;

public class SrcBillSaveChangeStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            if (ChangeStatusEnum.CHANGING.getValue().equals(data.getDataEntity().getString("changestatus"))) {
                addErrorMessage(data, ResManager.loadKDString("单据变更中，不能保存。",
                        "SrcBillSaveChangeStatusValidator_0", "mpscmm-msbd-opplugin"));
            }
        }
    }
}
