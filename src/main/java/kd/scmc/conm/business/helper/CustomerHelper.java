/*
 * Finds a customer's default linkman row or default address by passing the customer entity and its
 * entry keys to SupplierHelper's shared default-row search.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 客户助手
 */
public class CustomerHelper {

    /**
     * 客户的默认联系人行（entry_linkman 中 isdefault_linkman 为真的行），没有时为 null
     */
    public static DynamicObject getLinkmanObject(DynamicObject customer) {
        return SupplierHelper.getDefaultRow("bd_customer", customer, "entry_linkman", "isdefault_linkman");
    }

    /**
     * 客户默认地址行（entry_address 中 isdefault 为真的行）的地址，没有时为 null
     */
    public static String getAddress(DynamicObject customer) {
        DynamicObject row = SupplierHelper.getDefaultRow("bd_customer", customer, "entry_address", "isdefault");
        // Also returns null when the customer is null or can't be loaded.
        return row == null ? null : row.getString("address");
    }
}
