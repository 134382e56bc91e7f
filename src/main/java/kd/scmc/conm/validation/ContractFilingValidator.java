/*
 * Validates filing applications. Each bill's source contract is loaded through loadSourceContract,
 * which reports the problem and returns null when the source is unset or missing. On audit, a
 * source that is already filed is refused. ReviewApplyValidator reuses the same loader with its
 * own message-id prefix.
 */
package kd.scmc.conm.validation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.conm.enums.FilingStatusEnum;

/**
 * 合同备案单校验：必须有存在的来源合同；审核时来源合同不能已备案。
 */
public class ContractFilingValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            // The source check runs for every operation. Only the filed-status check is limited to
            // audit.
            DynamicObject contract = loadSourceContract(this, data, "ContractFilingValidator");
            if (contract != null && "audit".equals(getOperateKey())
                    && FilingStatusEnum.FILED.getValue().equals(contract.getString("filingstatus"))) {
                String msg = ResManager.loadKDString("来源合同“%1$s”已备案，不允许重复备案。", "ContractFilingValidator_2", "scmc-conm-opplugin", new Object[0]);
                addMessage(data, String.format(msg, contract.getString("billno")), ErrorLevel.Error);
            }
        }
    }

    /**
     * The bill's source contract (srcbillentity, srcbillid); null, with a message, when the bill has
     * none or it can't be found. The messages' ids start with resIdPrefix.
     */
    static DynamicObject loadSourceContract(AbstractValidator validator, ExtendedDataEntity data, String resIdPrefix) {
        DynamicObject bill = data.getDataEntity();
        String srcEntity = bill.getString("srcbillentity");
        long srcId = bill.getLong("srcbillid");
        // A bill needs both a source entity name and a non-zero id. For example, an entity name
        // with id 0 fails here.
        if (StringUtils.isEmpty(srcEntity) || srcId == 0) {
            validator.addMessage(data, ResManager.loadKDString("来源合同为空，不允许操作。", resIdPrefix + "_0", "scmc-conm-opplugin", new Object[0]), ErrorLevel.Error);
            return null;
        }
        // Makes one load per bill, so a batch of n bills makes n lookups.
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(srcId, srcEntity);
        if (contract == null) {
            validator.addMessage(data, ResManager.loadKDString("来源合同不存在，请检查。", resIdPrefix + "_1", "scmc-conm-opplugin", new Object[0]), ErrorLevel.Error);
        }
        // A missing contract returns null after its message has been added, so callers only need
        // the null check.
        return contract;
    }
}
