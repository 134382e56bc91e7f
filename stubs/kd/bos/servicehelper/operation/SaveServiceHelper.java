// Stand-in for the host platform (not product code): writes whole bills to the store by id.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.write(obj);
        }
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
