// Stand-in for the host platform (not product code): removes bills, given as objects or as ids.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DeleteServiceHelper {

    public static void delete(DynamicObjectType type, Object[] objs) {
        for (Object obj : objs) {
            Store.remove(type.getName(), obj instanceof DynamicObject ? ((DynamicObject) obj).getPkValue() : obj);
        }
    }
}
