/*
 * Save operation plugin that loads the status, last-update and attachment fields, registers two
 * validators, and stamps each bill with the current user and time inside the save transaction.
 */
package kd.scmc.conm.opplugin.tpl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.changemodel.validator.SrcBillSaveChangeStatusValidator;
import kd.scmc.conm.validation.tpl.SaveStatusValidator;

public class SaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {

        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("lastupdateuser");
        e.getFieldKeys().add("lastupdatetime");
        e.getFieldKeys().add("attachmententry");
        e.getFieldKeys().add("attchmentcount");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Both validators are added to the save operation.
        e.addValidator(new SaveStatusValidator());
        e.addValidator(new SrcBillSaveChangeStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] bills = e.getDataEntities();
        // The user and time are fetched once before the loop, so every bill in one batch gets the
        // same user and timestamp.
        final DynamicObject user = UserServiceHelper.getCurrentUser("id");
        final Date now = TimeServiceHelper.now();
        for (final DynamicObject bill : bills) {
            bill.set("lastupdateuser", user);
            bill.set("lastupdatetime", now);
        }
    }
}
