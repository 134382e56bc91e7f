/*
 * Finds purchase and sales contracts whose business end date has passed and runs the bizinvalid
 * operation on them. execute walks the entity-to-operation map from getBillEntityId, loads each
 * entity's bills with the filters from getQFilter, and passes the loaded bills to TaskHelper.
 * Because both helper methods are protected, a subclass can change the entities, the operation or
 * the selection by overriding them.
 */
package kd.scmc.conm.opplugin.task;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.InteTimeZone;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.conm.business.helper.TaskHelper;
import kd.scmc.conm.enums.BizChangeStatusEnum;
import kd.scmc.conm.enums.BizTerminateStatusEnum;

/**
 * 合同自动失效定时任务
 * ClassName: ContractAutoUnValidTask
 */
public class ContractAutoUnValidTask extends AbstractTask {
    /**
     * Instance logger, used only to record entities that have no matching bills.
     */
    private Log log = LogFactory.getLog(ContractAutoUnValidTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> parm) throws KDException {
        Map<String, String> entityMap = this.getBillEntityId();
        // HashMap iteration order is unspecified, so the two entities run in no fixed order.
        // getQFilter is rebuilt for each entity, so each load uses the date that is current at
        // that moment.
        entityMap.forEach((entityName, opKey) -> {
            // 加载符合条件的单据
            DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, String.join(",", TaskHelper.selectFields()), this.getQFilter());
            if (null == bills || bills.length == 0) {
                log.info(entityName + " no exist bills.");
                // Returning from the lambda skips only this entity; the remaining entity is still
                // loaded and processed.
                return;
            }
            // 执行操作并发送异常消息
            TaskHelper.execOpAndSendErrorMsg(entityName, opKey, Arrays.asList(bills));
        });
    }

    /**
     * 维护需要进行自动操作的单据实体和单据实体执行的操作
     */
    protected Map<String, String> getBillEntityId() {
        Map<String, String> map = new HashMap<>(8);
        map.put("conm_purcontract", "bizinvalid");
        map.put("conm_salcontract", "bizinvalid");
        return map;
    }

    /**
     * 获取需要自动失效的条件
     */
    protected QFilter[] getQFilter() {
        // 自动失效的合同类型查询条件
        QFilter qFilter1 = new QFilter("type.autoending", "=", true);
        InteTimeZone zone = TimeServiceHelper.getUserTimeZone();
        // Today's date comes from the current user's time zone, or from the JVM default zone when
        // no user zone is set, so the cut-off follows the user's calendar.
        LocalDate localDate = zone == null ? LocalDate.now() : LocalDate.now(zone.getTimeZone().toZoneId());
        // 截至日期条件
        QFilter qfilter2 = new QFilter("biztimeend", "<", localDate);
        // 终止状态查询条件
        QFilter qfilter3 = new QFilter("terminatestatus", "=", BizTerminateStatusEnum.UNTERMINATE.getValue());
        // 变更状态条件
        QFilter qfilter4 = new QFilter("changestatus", "!=", BizChangeStatusEnum.CHANGING.getValue());
        // The base filters from TaskHelper are appended to, so the list it returns must be
        // modifiable.
        List<QFilter> validFilters = TaskHelper.getUnValidQFilter();
        validFilters.add(qFilter1);
        validFilters.add(qfilter2);
        validFilters.add(qfilter3);
        validFilters.add(qfilter4);
        // Strict less-than on the end date: if today is 10 June, a contract ending 9 June is
        // selected, but one ending 10 June stays valid through its last day.
        return validFilters.toArray(new QFilter[validFilters.size()]);
    }

    @Deprecated
    protected String getSelectFields() {
        // Builds the same comma-separated field list that execute passes to the load.
        return String.join(",", TaskHelper.selectFields());
    }

    @Override
    public boolean isSupportReSchedule() {
        // Tells the scheduling framework that this task can be rescheduled.
        return true;
    }
}
