// Stand-in for the host's tax add-on (not product code): fills a bill's tax values back from its
// tax records (taxc_taxrecord) and saves the bill.
package kd.bos.ext.scmc.taxc.opplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractTradingTaxFilBackOp extends AbstractOperationServicePlugIn {

    private TaxcRecordFillBack fillBack;

    /** Writes the records into the bill's entry and gives the header values to fill back. */
    protected abstract TaxcRecordFillBack synchTaxAmount(DynamicObject bill, String entryKey,
            List<DynamicObject> taxRecords);

    /**
     * For each bill: its tax records go to synchTaxAmount, the fill-back's header values to a copy of
     * the bill, then executeFillBackExt runs and the bill is saved.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            List<DynamicObject> taxRecords = Arrays.asList(BusinessDataServiceHelper.load("taxc_taxrecord",
                    "bizbillid, bizbillentryid, taxrate, taxamount, taxrateid",
                    new QFilter("bizbillid", "=", bill.getPkValue()).toArray()));
            fillBack = synchTaxAmount(bill, "billentry", taxRecords);
            DynamicObject billNew = bill.copy();
            fillBack.getHeadValues().forEach(billNew::set);
            executeFillBackExt(bill, billNew);
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
    }

    /** Writes the fill-back's header values, read from billNew, into sourceBill. */
    protected void executeFillBackExt(DynamicObject sourceBill, DynamicObject billNew) {
        fillBack.getHeadValues().keySet().forEach(field -> sourceBill.set(field, billNew.get(field)));
    }
}
