/*
 * Copies the attachments of one bill's attachment panel onto another bill's panel by reading the
 * list and uploading it again through the attachment service.
 */
package kd.scmc.conm.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 附件助手
 */
public class AttachmentsHelper {

    /**
     * 把源单附件面板的附件复制到目标单的附件面板
     */
    public static void copyAttachments(String srcFormId, Object srcPk, String srcAttachKey, String tarFormId,
            Object tarPk, String tarAttachKey) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(srcFormId, srcPk, srcAttachKey);
        // Skips the upload call when the source panel has no attachments.
        if (!attachments.isEmpty()) {
            AttachmentServiceHelper.upload(tarFormId, tarPk, tarAttachKey, attachments);
        }
    }
}
