// Stand-in for the base-data module kd.mpscmm (not product code): checks that a contract's amount
// plan rows (those not cancelled) add up to the header total.
package kd.mpscmm.msbd.opplugin;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AmountPlanValidator extends AbstractValidator {

    /**
     * The validation map names the bill's fields: entrynum (plan entry), amount, changetype,
     * totalallamount, and plantype (purconm or salconm).
     */
    @Override
    public void validate() {
        Map<String, Object> validation = getValidation();
        String entryKey = (String) validation.get("entrynum");
        String amountKey = (String) validation.get("amount");
        String changeTypeKey = (String) validation.get("changetype");
        String totalKey = (String) validation.get("totalallamount");
        String planName = "salconm".equals(validation.get("plantype"))
                ? ResManager.loadKDString("收款计划", "AmountPlanValidator_0", "mpscmm-msbd-opplugin")
                : ResManager.loadKDString("付款计划", "AmountPlanValidator_1", "mpscmm-msbd-opplugin");
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            BigDecimal sum = BigDecimal.ZERO;
            boolean hasRows = false;
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                if (!"C".equals(row.getString(changeTypeKey))) {
                    hasRows = true;
                    sum = sum.add(row.getBigDecimal(amountKey));
                }
            }
            if (hasRows && sum.compareTo(bill.getBigDecimal(totalKey)) != 0) {
                addErrorMessage(data, String.format(ResManager.loadKDString("%1$s金额合计不等于价税合计。",
                        "AmountPlanValidator_2", "mpscmm-msbd-opplugin", new Object[0]), planName));
            }
        }
    }
}
