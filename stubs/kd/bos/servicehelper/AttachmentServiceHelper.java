// Stand-in for the host platform (not product code): the attachment service, over the input's
// "attachments"; each attachment is held as { "formId", "pk", "key", "name", ... }.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;

public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> attachment : Store.ATTACHMENTS) {
            if (formId.equals(attachment.get("formId")) && attachKey.equals(attachment.get("key"))
                    && Store.samePk(pkId, attachment.get("pk"))) {
                found.add(new LinkedHashMap<>(attachment));
            }
        }
        return found;
    }

    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            Map<String, Object> added = new LinkedHashMap<>(attachment);
            added.put("formId", formId);
            added.put("pk", pkId);
            added.put("key", attachKey);
            Store.ATTACHMENTS.add(added);
        }
    }
}
