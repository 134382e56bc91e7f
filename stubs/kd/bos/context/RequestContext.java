// Stand-in for the host platform (not product code): the current request; its user is the
// launcher input's "user".
package kd.bos.context;

import host.Store;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Store.userId;
    }
}
