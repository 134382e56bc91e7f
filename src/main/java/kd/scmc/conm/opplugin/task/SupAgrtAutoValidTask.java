/*
 * Finds sales and purchase supplementary agreements whose type allows automatic validation and
 * whose business begin time has been reached, and runs bizvalid on them. execute loops over the
 * entity-to-operation map from getBillEntityId, loads each entity's bills with getQFilter, and
 * passes non-empty results to TaskHelper. Unlike the contract validation task, cancel status is
 * not filtered here. The selection rests on the type flag, the date and TaskHelper's base filters.
 */
package kd.scmc.conm.opplugin.task;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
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

/**
 * 采销补充协议自动生效定时任务
 * ClassName: SupAgrtAutoValidTask
 *
 */
public class SupAgrtAutoValidTask extends AbstractTask {
    /**
     * Instance logger, used only when an entity has no matching bills.
     */
    private Log log = LogFactory.getLog(SupAgrtAutoValidTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> parm) throws KDException {
        Map<String, String> entityMap = this.getBillEntityId();
        // The filters are rebuilt for each entity, so each load sees the date at its own run time.
        // The two entities are processed in unspecified HashMap order.
        entityMap.forEach((entityName, opKey) -> {
            // 加载符合条件的单据
            DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, String.join(",", TaskHelper.selectFields()), this.getQFilter());
            if (null == bills || bills.length == 0) {
                log.info(entityName + " no exist bills.");
                // Skips only this entity; the other agreement entity is still handled.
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
        // 销售补充协议
        map.put("conm_salsupagrt", "bizvalid");
        // 采购补充协议
        map.put("conm_pursupagrt", "bizvalid");
        return map;
    }

    /**
     * 获取需要自动生效的条件
     */
    protected QFilter[] getQFilter() {
        // 自动生效的合同类型查询条件
        QFilter qFilter1 = new QFilter("type.autovalid", "=", true);
        InteTimeZone zone = TimeServiceHelper.getUserTimeZone();
        // Today's date follows the user's time zone, falling back to the JVM default zone.
        LocalDate localDate = zone == null ? LocalDate.now() : LocalDate.now(zone.getTimeZone().toZoneId());
        // LocalTime.MAX.withNano(999) is 23:59:59 plus 999 nanoseconds, so the bound is that
        // instant on today's date.
        LocalDateTime maxLocalDateTime = LocalDateTime.of(localDate, LocalTime.MAX.withNano(999));
        // 起始日期查询条件
        QFilter qfilter2 = new QFilter("biztimebegin", "<=", maxLocalDateTime);
        // The list from TaskHelper is appended to, so it must be modifiable.
        List<QFilter> validFilters = TaskHelper.getValidQFilter();
        validFilters.add(qFilter1);
        validFilters.add(qfilter2);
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
