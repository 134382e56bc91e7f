// Stand-in for the base-data module kd.mpscmm (not product code): saves the source bills a change
// bill wrote back to.
package kd.mpscmm.msbd.changemodel.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UpBillEnableWBSaveHelper {

    public static void saveSrcBills(DynamicObject changeModel, String srcEntity, DynamicObject[] srcBills) {
        SaveServiceHelper.save(srcBills);
    }
}
