// Stand-in for the host platform (not product code): event subscriptions; triggered events are
// recorded for the launcher's output.
package kd.bos.servicehelper.workflow;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;

public class EventServiceHelper {

    public static void triggerEventSubscribe(String eventNumber, String params) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("event", eventNumber);
        event.put("payload", params);
        Store.EVENTS.add(event);
    }
}
