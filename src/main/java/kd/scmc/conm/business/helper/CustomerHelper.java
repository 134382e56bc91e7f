package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 客户助手
 */
public class CustomerHelper {

    /**
     * 客户的默认联系人行（entry_linkman 中 isdefault_linkman 为真的行），没有时为 null
     */
    public static DynamicObject getLinkmanObject(DynamicObject customer) {
        return getDefaultRow(customer, "entry_linkman", "isdefault_linkman");
    }

    /**
     * 客户默认地址行（entry_address 中 isdefault 为真的行）的地址，没有时为 null
     */
    public static String getAddress(DynamicObject customer) {
        DynamicObject row = getDefaultRow(customer, "entry_address", "isdefault");
        return row == null ? null : row.getString("address");
    }

    private static DynamicObject getDefaultRow(DynamicObject customer, String entryKey, String defaultKey) {
        if (customer == null) {
            return null;
        }
        DynamicObject data = BusinessDataServiceHelper.loadSingle(customer.getPkValue(), "bd_customer");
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
