/*
 * Supports tax fill-back on contracts. processTaxAmounts writes each row's tax from records
 * grouped by entry id, calculateAmounts then derives row and header totals from those row taxes,
 * and buildFillBack packages the header totals. calculateAmounts reads taxamount, so it must run
 * after processTaxAmounts for the totals to include the new taxes.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;

/**
 * 合同交易税回填的金额计算
 */
public class ConmAmountReCalculator {

    /**
     * 按税码注册记录写分录税额；只有一条记录的行同时写税率和税率id。有行含多条记录时返回 true
     */
    public static boolean processTaxAmounts(DynamicObject bill, String entryKey,
            Map<Long, List<DynamicObject>> taxRecordsByEntryId) {
        boolean isMultiTax = false;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            // Rows are matched by their own id, so rows with no records keep their existing tax
            // values.
            List<DynamicObject> records = taxRecordsByEntryId.get(row.getLong("id"));
            if (records == null || records.isEmpty()) {
                continue;
            }
            BigDecimal taxAmount = BigDecimal.ZERO;
            for (DynamicObject record : records) {
                // Example: records of 3.00 and 1.50 give a row tax of 4.50. With two records there
                // is no single rate, so the rate fields keep their old values and the method
                // reports multiple taxes.
                taxAmount = taxAmount.add(record.getBigDecimal("taxamount"));
            }
            row.set("taxamount", taxAmount);
            if (records.size() == 1) {
                row.set("taxrate", records.get(0).get("taxrate"));
                row.set("taxrateid", records.get(0).get("taxrateid"));
            } else {
                isMultiTax = true;
            }
        }
        return isMultiTax;
    }

    /**
     * 重算分录价税合计、本位币金额和表头合计（汇率为空或 0 时按 1）
     */
    public static void calculateAmounts(DynamicObject bill) {
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        if (exchangeRate == null || exchangeRate.signum() == 0) {
            exchangeRate = BigDecimal.ONE;
        }
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAllAmount = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            BigDecimal taxAmount = row.getBigDecimal("taxamount");
            // Example: amount 100, tax 13 and exchange rate 7 give amountandtax 113, curtaxamount
            // 91 and curamountandtax 791.
            BigDecimal amountAndTax = row.getBigDecimal("amount").add(taxAmount);
            row.set("amountandtax", amountAndTax);
            row.set("curtaxamount", taxAmount.multiply(exchangeRate));
            row.set("curamountandtax", amountAndTax.multiply(exchangeRate));
            totalTaxAmount = totalTaxAmount.add(taxAmount);
            totalAllAmount = totalAllAmount.add(amountAndTax);
        }
        // The header totals are sums in the bill currency and are not multiplied by the exchange
        // rate.
        bill.set("totaltaxamount", totalTaxAmount);
        bill.set("totalallamount", totalAllAmount);
    }

    /**
     * 回填表头的税额合计和价税合计
     */
    public static TaxcRecordFillBack buildFillBack(DynamicObject bill) {
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        fillBack.setHeadValue("totaltaxamount", bill.getBigDecimal("totaltaxamount"));
        fillBack.setHeadValue("totalallamount", bill.getBigDecimal("totalallamount"));
        return fillBack;
    }
}
