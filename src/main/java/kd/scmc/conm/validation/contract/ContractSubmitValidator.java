/*
 * Checks contract dates in two passes. The first pass flags bills that start after they end and
 * collects the framenum of each renewal bill. One query then loads the end dates of those source
 * contracts by bill number. The second pass flags renewals that start on or before their source's
 * end.
 */
package kd.scmc.conm.validation.contract;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 合同提交校验：起始日期不能晚于截止日期；续签合同的起始日期应晚于原合同的截止日期。
 */
public class ContractSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<String> frameNums = new HashSet<>();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            Date begin = bill.getDate("biztimebegin");
            Date end = bill.getDate("biztimeend");
            // Equal dates pass, and a missing date skips this check.
            if (begin != null && end != null && begin.compareTo(end) > 0) {
                addMessage(data, ResManager.loadKDString("起始日期不能晚于截止日期，请修改。", "ContractSubmitValidator_0", "scmc-conm-opplugin", new Object[0]), ErrorLevel.Error);
            }
            if (bill.getBoolean("isrenew") && StringUtils.isNotEmpty(bill.getString("framenum"))) {
                frameNums.add(bill.getString("framenum"));
            }
        }
        // Skips the query when no bill is a renewal with a source number.
        if (frameNums.isEmpty()) {
            return;
        }
        // End dates of the renewed contracts, keyed by bill number.
        Map<String, Date> srcEnds = new HashMap<>();
        // Source contracts are looked up in the entity being validated, so a source from another
        // entity is not found and its renewal passes.
        for (DynamicObject src : QueryServiceHelper.query(getEntityKey(), "billno,biztimeend",
                new QFilter("billno", "in", frameNums).toArray())) {
            srcEnds.put(src.getString("billno"), src.getDate("biztimeend"));
        }
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            Date begin = bill.getDate("biztimebegin");
            String frameNum = bill.getString("framenum");
            Date srcEnd = srcEnds.get(frameNum);
            // Example: a renewal starting on the same day its source ends fails, while one
            // starting the next day passes. No message is given when the source number isn't
            // found.
            if (bill.getBoolean("isrenew") && begin != null && srcEnd != null && begin.compareTo(srcEnd) <= 0) {
                String msg = ResManager.loadKDString("合同由“%1$s”续签生成，起始日期应晚于“%2$s”，请进行修改。", "ContractSubmitValidator_1", "scmc-conm-opplugin", new Object[0]);
                addMessage(data, String.format(msg, frameNum, new SimpleDateFormat("yyyy-MM-dd").format(srcEnd)), ErrorLevel.Error);
            }
        }
    }
}
