/*
 * On submission of a purchase contract change, flags a bill when any material row's
 * amount-with-tax is below the amount already paid on it, unless the bill allows overpayment.
 * Bills are checked independently and row by row, and every failing row adds its own error to its
 * bill.
 */
package kd.scmc.conm.validation.contract;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 采购合同变更提交-已付金额控制校验类
 * 价税合计不能小于已付金额
 */
public class XPurContractChangePaidAmountValidator extends AbstractValidator {
    private static final BigDecimal ZERO = BigDecimal.ZERO;

    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            //超付允许取值
            if (bill.getBoolean("isallowoverpay")) {
                continue;
            }
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            // A missing or empty material entry produces no error.
            if (entrys == null || entrys.isEmpty()) {
                continue;
            }
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                // 价税合计
                BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
                // 已付金额
                BigDecimal payAmt = entry.getBigDecimal("payamt");
                // A row missing either amount is left uncompared rather than treated as zero.
                if (amountAndTax == null || payAmt == null) {
                    continue;
                }
                // Rows with nothing paid are skipped, so they never fail, even if their
                // amount-with-tax is negative.
                if (payAmt.compareTo(ZERO) == 0) {
                    continue;
                }
                // Equal amounts pass. For example, amountandtax 80 with payamt 100 fails, while
                // 100 with 100 passes.
                if (amountAndTax.compareTo(payAmt) < 0) {
                    String msg = ResManager.loadKDString(
                            "变更后的物料明细行的价税合计不能小于已付金额。",
                            "XPurContractChangePaidAmountValidator_0",
                            "scmc-conm-opplugin"
                    );
                    // The message carries no row number, so two failing rows on one bill add two
                    // identical errors.
                    addMessage(dataEntity, msg, ErrorLevel.Error);
                }
            }
        }
    }
}
