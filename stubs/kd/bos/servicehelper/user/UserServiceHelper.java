// Stand-in for the host platform (not product code): the current user, from bos_user in the store.
package kd.bos.servicehelper.user;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public class UserServiceHelper {

    public static DynamicObject getCurrentUser(String selectProperties) {
        DynamicObject user = Store.find("bos_user", Store.userId);
        if (user != null) {
            return user.copy();
        }
        user = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
        user.set("id", Store.userId);
        return user;
    }
}
