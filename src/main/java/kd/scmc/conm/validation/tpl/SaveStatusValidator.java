/*
 * Blocks save on bills that are already submitted or audited.
 */
package kd.scmc.conm.validation.tpl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 保存校验：已提交或已审核的单据不允许保存。
 */
public class SaveStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            // 单据状态 B：已提交，C：已审核
            String billStatus = data.getDataEntity().getString("billstatus");
            // Any code other than B and C, including null or empty, passes.
            if ("B".equals(billStatus) || "C".equals(billStatus)) {
                addMessage(data, ResManager.loadKDString("单据已提交或已审核，不允许保存。", "SaveStatusValidator_0", "scmc-conm-opplugin", new Object[0]), ErrorLevel.Error);
            }
        }
    }
}
