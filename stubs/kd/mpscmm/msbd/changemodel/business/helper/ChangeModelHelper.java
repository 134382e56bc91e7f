// Stand-in for the base-data module kd.mpscmm (not product code): reads the change models
// (msbd_changemodel) that tie a change bill to its source bill's write-back fields.
package kd.mpscmm.msbd.changemodel.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ChangeModelHelper {

    /** The change model of the change bill entity, or null. */
    public static DynamicObject getChangeModel4XBill(String xBillEntity) {
        return BusinessDataServiceHelper.loadSingleFromCache("msbd_changemodel", "xbillentity, rowcancel, writebackentry",
                new QFilter[] {new QFilter("xbillentity", "=", xBillEntity)});
    }

    /** The field keys of the entry that the change model writes back; empty when there are none. */
    public static String[] getCanWritebackProperty(DynamicObjectType type, String entryKey) {
        DynamicObject changeModel = getChangeModel4XBill(type.getName());
        if (changeModel == null) {
            return new String[0];
        }
        return changeModel.getDynamicObjectCollection("writebackentry").stream()
                .filter(row -> entryKey.equals(row.getString("entrykey")))
                .map(row -> row.getString("fieldkey")).toArray(String[]::new);
    }
}
