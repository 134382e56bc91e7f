/*
 * Allows reopening only for bills whose closestatus is exactly B. An empty, null or any other code
 * gets one error message per bill.
 */
package kd.scmc.conm.validation.tpl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 业务反关闭校验：只有已关闭的单据可以反关闭。
 */
public class BizUnCloseStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            // 关闭状态 B：已关闭
            if (!"B".equals(data.getDataEntity().getString("closestatus"))) {
                addMessage(data, ResManager.loadKDString("单据未关闭，不允许反关闭。", "BizUnCloseStatusValidator_0", "scmc-conm-opplugin", new Object[0]), ErrorLevel.Error);
            }
        }
    }
}
