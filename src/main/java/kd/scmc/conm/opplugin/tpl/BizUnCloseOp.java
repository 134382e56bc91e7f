/*
 * Business un-close operation plugin: it loads "closestatus" so that BizUnCloseStatusValidator,
 * added in onAddValidators, can check each bill's close status.
 */
package kd.scmc.conm.opplugin.tpl;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.conm.validation.tpl.BizUnCloseStatusValidator;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 业务反关闭
 */
@SdkDeprecated
public class BizUnCloseOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("closestatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BizUnCloseStatusValidator());
    }
}
