// Stand-in for the host platform (not product code): a scheduled task.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext context, Map<String, Object> params) throws KDException;

    public boolean isSupportReSchedule() {
        return false;
    }
}
