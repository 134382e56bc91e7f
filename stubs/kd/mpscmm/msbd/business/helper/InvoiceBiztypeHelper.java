// Stand-in for the base-data module kd.mpscmm (not product code): finds the invoice business type
// (bd_invoicebiztype) of an invoice category.
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InvoiceBiztypeHelper {

    /** The invoice business type whose invoicecategory is the given id, or null. */
    public static DynamicObject getInvoiceBizType(Long invoiceCategoryId, String appId) {
        return BusinessDataServiceHelper.loadSingleFromCache("bd_invoicebiztype", "id, number",
                new QFilter[] {new QFilter("invoicecategory", "=", invoiceCategoryId)});
    }
}
