// Stand-in for the base-data module kd.mpscmm (not product code): currency values.
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class CurrencyHelper {

    /** The currency's number, null for no currency. */
    public static String getCurrencyNumber(DynamicObject currency) {
        return currency == null ? null : currency.getString("number");
    }
}
