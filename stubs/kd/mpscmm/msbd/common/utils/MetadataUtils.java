// Stand-in for the base-data module kd.mpscmm (not product code): property checks on objects.
package kd.mpscmm.msbd.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class MetadataUtils {

    /** True when the object is there and holds the property. */
    public static boolean checkProperty(DynamicObject obj, String prop) {
        return obj != null && obj.containsProperty(prop);
    }
}
