/*
 * Finds a supplier's default linkman row or default address. It also provides the shared
 * default-row search that CustomerHelper uses for customers.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 供应商助手
 */
public class SupplierHelper {

    /**
     * 供应商的默认联系人行（entry_linkman 中 isdefault_linkman 为真的行），没有时为 null
     */
    public static DynamicObject getLinkmanObject(DynamicObject supplier) {
        return getDefaultRow("bd_supplier", supplier, "entry_linkman", "isdefault_linkman");
    }

    /**
     * 供应商默认地址行（entry_address 中 isdefault 为真的行）的地址，没有时为 null
     */
    public static String getAddress(DynamicObject supplier) {
        DynamicObject row = getDefaultRow("bd_supplier", supplier, "entry_address", "isdefault");
        return row == null ? null : row.getString("address");
    }

    /**
     * 往来单位（供应商、客户）基础资料中某分录的默认行，没有时为 null
     */
    static DynamicObject getDefaultRow(String entityName, DynamicObject partner, String entryKey, String defaultKey) {
        // A null partner returns at once without loading anything.
        if (partner == null) {
            return null;
        }
        // The row comes from a new load of the partner by primary key. Unsaved edits on the passed
        // object are therefore not seen, and each call costs one data load.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(partner.getPkValue(), entityName);
        if (data == null) {
            return null;
        }
        for (DynamicObject row : data.getDynamicObjectCollection(entryKey)) {
            // When several rows are flagged as default, the first one in entry order is returned.
            if (row.getBoolean(defaultKey)) {
                return row;
            }
        }
        return null;
    }
}
