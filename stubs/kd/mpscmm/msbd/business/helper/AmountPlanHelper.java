// Stand-in for the base-data module kd.mpscmm (not product code): spreads a bill's total over its
// amount plan rows by their rates.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.common.context.CommonContext;

public class AmountPlanHelper {

    /**
     * Rows not cancelled (change type C) get total x rate / 100, rounded to the settlement currency's
     * amtprecision (currency's when none, 2 without either); the last row takes the remainder.
     */
    public static void calAmountPlanForDynamicObject(CommonContext context, DynamicObject bill) {
        List<DynamicObject> rows = bill.getDynamicObjectCollection(context.getEntryKey()).stream()
                .filter(row -> !"C".equals(row.getString(context.getChangeTypeKey()))).collect(Collectors.toList());
        DynamicObject currency = bill.getDynamicObject("settlecurrency") != null
                ? bill.getDynamicObject("settlecurrency") : bill.getDynamicObject("currency");
        int scale = currency != null && currency.containsProperty("amtprecision") ? currency.getInt("amtprecision") : 2;
        BigDecimal total = bill.getBigDecimal(context.getTotalKey());
        BigDecimal rest = total;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal amount = i == rows.size() - 1 ? rest
                    : total.multiply(row.getBigDecimal(context.getRateKey()))
                            .divide(BigDecimal.valueOf(100)).setScale(scale, RoundingMode.HALF_UP);
            row.set(context.getAmountKey(), amount);
            rest = rest.subtract(amount);
        }
    }
}
