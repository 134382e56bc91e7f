/*
 * Supports scheduled contract jobs. It supplies the fields to load, the status filters used to
 * pick audited bills by validity, and a runner that executes one operation on the chosen bills.
 * The runner then notifies each failed bill's creator through the message center. Each filter call
 * builds a new mutable list, so callers can add their own conditions.
 */
package kd.scmc.conm.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.scmc.conm.enums.BizValidStatusEnum;

/**
 * 合同定时任务助手
 */
public class TaskHelper {

    /**
     * 定时任务加载的字段
     */
    public static String[] selectFields() {
        return new String[] {"id", "billno", "creator"};
    }

    /**
     * 已审核、未生效的单据条件（可追加）
     */
    public static List<QFilter> getValidQFilter() {
        return getStatusQFilter(BizValidStatusEnum.UNVALID.getValue());
    }

    /**
     * 已审核、已生效的单据条件（可追加）
     */
    public static List<QFilter> getUnValidQFilter() {
        return getStatusQFilter(BizValidStatusEnum.VALID.getValue());
    }

    /**
     * Billstatus C is the audited status, and it is matched together with the requested validity
     * code.
     */
    private static List<QFilter> getStatusQFilter(String validStatus) {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter("validstatus", "=", validStatus));
        return filters;
    }

    /**
     * 对单据执行操作，并把每张失败单据的错误信息发给其创建人
     */
    public static void execOpAndSendErrorMsg(String entityName, String opKey, List<DynamicObject> bills) {
        // All bills run in a single operation call. Error and validation messages are then grouped
        // per bill by the string form of the primary key, and each bill is looked up the same way.
        Object[] ids = bills.stream().map(DynamicObject::getPkValue).toArray();
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entityName, ids, OperateOption.create());
        Map<String, List<String>> errors = new HashMap<>(8);
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.computeIfAbsent(String.valueOf(info.getPkValue()), k -> new ArrayList<>()).add(info.getMessage());
        }
        String title = ResManager.loadKDString("合同自动执行操作失败", "TaskHelper_0", "scmc-conm-business");
        for (DynamicObject bill : bills) {
            List<String> messages = errors.get(String.valueOf(bill.getPkValue()));
            DynamicObject creator = bill.getDynamicObject("creator");
            // Bills that succeeded, or that have no creator, get no message.
            if (messages == null || creator == null) {
                continue;
            }
            // Example: messages x and y for bill CT-1 give a text naming CT-1 followed by x and y
            // joined with a full-width semicolon.
            String content = String.format(ResManager.loadKDString("单据%1$s执行失败：%2$s", "TaskHelper_1",
                    "scmc-conm-business"), bill.getString("billno"), String.join("；", messages));
            // One message goes to each failed bill's creator, whose primary key is cast to Long.
            MessageCenterServiceHelper.sendMessage(entityName, bill.getPkValue(),
                    Collections.singletonList((Long) creator.getPkValue()), title, content);
        }
    }
}
