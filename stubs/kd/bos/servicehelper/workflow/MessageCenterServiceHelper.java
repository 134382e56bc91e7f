// Stand-in for the host platform (not product code): the message center; sent messages are recorded
// for the launcher's output.
package kd.bos.servicehelper.workflow;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;

public class MessageCenterServiceHelper {

    public static void sendMessage(String entityNumber, Object bizDataId, List<Long> userIds, String title,
            String content) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("entity", entityNumber);
        message.put("pk", bizDataId);
        message.put("userIds", userIds);
        message.put("title", title);
        message.put("content", content);
        Store.MESSAGES.add(message);
    }
}
