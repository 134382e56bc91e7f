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
        return getDefaultRow(supplier, "entry_linkman", "isdefault_linkman");
    }

    /**
     * 供应商默认地址行（entry_address 中 isdefault 为真的行）的地址，没有时为 null
     */
    public static String getAddress(DynamicObject supplier) {
        DynamicObject row = getDefaultRow(supplier, "entry_address", "isdefault");
        return row == null ? null : row.getString("address");
    }

    private static DynamicObject getDefaultRow(DynamicObject supplier, String entryKey, String defaultKey) {
        if (supplier == null) {
            return null;
        }
        DynamicObject data = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(), "bd_supplier");
        if (data == null) {
            return null;
        }
        for (DynamicObject row : data.getDynamicObjectCollection(entryKey)) {
            if (row.getBoolean(defaultKey)) {
                return row;
            }
        }
        return null;
    }
}
