/*
 * Validates review applications by loading each bill's source contract through
 * ContractFilingValidator's shared loader, which reports unset or missing sources. On save or
 * submit, it refuses a source that has already passed review.
 */
package kd.scmc.conm.validation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.conm.enums.BizReviewStatusEnum;

/**
 * 合同评审单校验：必须有存在的来源合同；保存、提交时来源合同不能已评审通过。
 */
public class ReviewApplyValidator extends AbstractValidator {

    @Override
    public void validate() {
        String opKey = getOperateKey();
        // Computed once, because the operation key is the same for every bill. Other operations,
        // such as audit, only get the source-presence checks.
        boolean checkPass = "save".equals(opKey) || "submit".equals(opKey);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject contract = ContractFilingValidator.loadSourceContract(this, data, "ReviewApplyValidator");
            if (contract != null && checkPass && BizReviewStatusEnum.PASS.getValue().equals(contract.getString("reviewstatus"))) {
                String msg = ResManager.loadKDString("来源合同“%1$s”已评审通过，不允许重复评审。", "ReviewApplyValidator_2", "scmc-conm-opplugin", new Object[0]);
                addMessage(data, String.format(msg, contract.getString("billno")), ErrorLevel.Error);
            }
        }
    }
}
