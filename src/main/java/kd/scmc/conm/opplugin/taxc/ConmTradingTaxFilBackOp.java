/*
 * Adds contract-specific steps to the base trading-tax fill-back operation. It loads the extra
 * fields it needs, applies tax records to each entry, recalculates amounts, and then writes
 * uppercase totals and payment-plan amounts back to the bill. onPreparePropertys loads header and
 * entry fields, plus payment-plan fields for sales and purchase contracts. synchTaxAmount groups
 * tax records by entry, lets ConmAmountReCalculator apply them, and may set the operation option
 * "isMultiTax". executeFillBackExt reads that option, and only when it is "true" clears each row's
 * tax rate and removes the option. So the clearing happens only if synchTaxAmount sets the option
 * before executeFillBackExt reads it.
 */
package kd.scmc.conm.opplugin.taxc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.ext.scmc.taxc.opplugin.AbstractTradingTaxFilBackOp;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.business.helper.AmountUpperHelper;
import kd.mpscmm.msbd.business.helper.CurrencyHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.scmc.conm.business.helper.ConmAmountReCalculator;
import kd.scmc.conm.business.helper.PurContractBillHelper;
import kd.scmc.conm.business.helper.SalContractBillHelper;

/**
 * 合同单交易税回填
 */
public class ConmTradingTaxFilBackOp extends AbstractTradingTaxFilBackOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Let the base class register its fields first, then append the contract-specific keys to
        // the same list.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // 表头字段
        addHeadFieldKeys(fieldKeys);
        // 分录字段
        addEntryFieldKeys(fieldKeys);

        // 合同的付款计划单独处理
        String billEntityKey = getBillEntityKey();
        // Only the sales and purchase contract keys, together with their "x" change variants, load
        // payment-plan fields; other bill entities skip this block.
        if (isSalContract(billEntityKey) || isPurContract(billEntityKey)) {
            fieldKeys.add("payentry");
            fieldKeys.add("payamount");
            fieldKeys.add("payentrychangetype");
            fieldKeys.add("payrate");
            fieldKeys.add("payname");
            fieldKeys.add("isprepay");
            fieldKeys.add("paydate");
            // Also loads the dimension field paths that the amount-plan helper may read for this
            // entity, so processAmountPlan finds them already loaded.
            Set<String> dimFieldPaths = AmountPlanContextHelper.getAllPossibleDimFieldPaths(billEntityKey);
            fieldKeys.addAll(dimFieldPaths);
        }
    }

    /**
     * Header amount, currency and rate fields read or written by the recalculation and by the
     * uppercase totals step.
     */
    private void addHeadFieldKeys(List<String> fieldKeys) {
        fieldKeys.add("settlecurrency"); // 结算币种
        fieldKeys.add("currency"); // 币种
        fieldKeys.add("exchangerate");
        fieldKeys.add("ispayrate");
        fieldKeys.add("biztime");
        fieldKeys.add("exchangetype");
        fieldKeys.add("totaltaxamount"); // 税额合计
        fieldKeys.add("totalallamount"); // 价税合计
        fieldKeys.add("uppertotaltaxamount"); // 税额合计大写
        fieldKeys.add("uppertotalallamount"); // 价税合计大写
    }

    /**
     * Entry tax, discount, price, quantity and amount fields that the per-entry tax sync and
     * amount recalculation rely on.
     */
    private void addEntryFieldKeys(List<String> fieldKeys) {
        fieldKeys.add("taxamount"); // 税额
        fieldKeys.add("taxrate");
        fieldKeys.add("taxrateid");
        fieldKeys.add("curtaxamount");
        fieldKeys.add("discounttype");
        fieldKeys.add("discountrate");
        fieldKeys.add("discountamount");
        fieldKeys.add("price");
        fieldKeys.add("qty");
        fieldKeys.add("amount");
        fieldKeys.add("curamount");
        fieldKeys.add("amountandtax"); // 价税合计
        fieldKeys.add("curamountandtax"); // 本位币价税合计
        fieldKeys.add("priceandtax"); // 含税单价
    }

    private boolean isSalContract(String billEntityKey) {
        // Both the plain sales contract key and its "x" change-bill key count as a sales contract.
        return "conm_salcontract".equals(billEntityKey) || "conm_xsalcontract".equals(billEntityKey);
    }

    private boolean isPurContract(String billEntityKey) {
        return "conm_purcontract".equals(billEntityKey) || "conm_xpurcontract".equals(billEntityKey);
    }

    private String getBillEntityKey() {
        // The key comes from the billEntityType provided by the base operation plugin.
        return this.billEntityType.getName();
    }

    /**
     * Returns an empty TaxcRecordFillBack when any input is null, and then the multi-tax option is
     * left untouched; otherwise it returns one built from the recalculated bill.
     */
    protected TaxcRecordFillBack synchTaxAmount(DynamicObject bill, String entryKey,
            List<DynamicObject> taxRecords) {

        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();

        if (bill == null || taxRecords == null || entryKey == null) {
            return fillBack;
        }

        Map<Long, List<DynamicObject>> groupTaxRecordsByEntryId = groupTaxRecordsByEntryId(taxRecords);

        // 处理多税率,同步单据字段的核心代码
        operateOption.removeVariable("isMultiTax"); // 清理可能的残留变量
        // A true result is stored as the option string "true", which is how executeFillBackExt
        // later learns it must clear the row tax rates.
        boolean isMultiTax = ConmAmountReCalculator.processTaxAmounts(bill, entryKey, groupTaxRecordsByEntryId);

        if (isMultiTax) {
            operateOption.setVariableValue("isMultiTax", "true");
        }

        // Runs after the tax amounts are applied, so the recalculated totals include the new tax
        // values.
        ConmAmountReCalculator.calculateAmounts(bill);

        // The fill-back returned here comes from the updated bill, not the empty one created
        // above.
        return ConmAmountReCalculator.buildFillBack(bill);

    }

    /**
     * 将税码注册表按分录id分组
     *
     * @param taxRecords 税码注册表数据
     * @return 税码注册表分组后数据 [key：分录id ，value：税码注册记录集合]
     */
    private Map<Long, List<DynamicObject>> groupTaxRecordsByEntryId(List<DynamicObject> taxRecords) {
        // Records with the same "bizbillentryid" share one list in input order; for example
        // records a(10), b(10), c(11) become {10:[a,b], 11:[c]}.
        Map<Long, List<DynamicObject>> taxRecordsGroupedByEntryId = new HashMap<>();
        for (DynamicObject taxRecord : taxRecords) {
            Long entryId = taxRecord.getLong("bizbillentryid");
            taxRecordsGroupedByEntryId.computeIfAbsent(entryId, k -> new ArrayList<>()).add(taxRecord);
        }
        return taxRecordsGroupedByEntryId;
    }

    /**
     * 扩展的回填逻辑
     *
     * @param sourceBill 源单
     * @param billNew    新单
     */
    @Override
    protected void executeFillBackExt(DynamicObject sourceBill, DynamicObject billNew) {
        // The base fill-back runs first; the steps below then adjust the source bill it produced.
        super.executeFillBackExt(sourceBill, billNew);

        // 扩展多税率逻辑
        if (isMultiTaxEnabled()) {
            // The clearing is applied to the source bill, not to billNew.
            clearTaxRateFields(sourceBill);
        }

        // 设置大写合计金额
        setConUpperTotalAmount(sourceBill, billNew);

        // 处理付款计划金额
        processAmountPlan(sourceBill);

    }

    /**
     * 检查是否启用多税率
     */
    private boolean isMultiTaxEnabled() {
        // The option must exist and equal the exact string "true"; any other value disables the
        // clearing.
        return operateOption.containsVariable("isMultiTax")
                && "true".equals(operateOption.getVariableValue("isMultiTax"));
    }

    /**
     * 清空单据分录的单行税率
     */
    private void clearTaxRateFields(DynamicObject bill) {
        // Each row of "billentry" loses its tax rate id and rate.
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
        for (DynamicObject row : entry) {
            row.set("taxrateid", null);
            row.set("taxrate", null);
        }
        // The option is removed here so that a later fill-back in the same operation does not
        // clear rates unless synchTaxAmount sets the option again.
        operateOption.removeVariable("isMultiTax");
    }

    /**
     * 设置合同大写合计金额
     */
    private void setConUpperTotalAmount(DynamicObject sourceBill, DynamicObject billNew) {
        // The uppercase text depends on the settlement currency, so without a currency number
        // neither uppercase field is updated.
        String currencyNumber = CurrencyHelper.getCurrencyNumber(billNew.getDynamicObject("settlecurrency"));
        if (StringUtils.isEmpty(currencyNumber)) {
            return;
        }

        // 同步税额合计大写
        BigDecimal totalTaxAmount = billNew.getBigDecimal("totaltaxamount");
        // Totals are read from billNew but written to sourceBill; a null total leaves the existing
        // uppercase text as it was.
        if (totalTaxAmount != null) {
            String upperTaxAmount = AmountUpperHelper.amountConvertUppercase(totalTaxAmount, currencyNumber);
            sourceBill.set("uppertotaltaxamount", upperTaxAmount);
        }

        // 同步价税合计大写
        BigDecimal totalAllAmount = billNew.getBigDecimal("totalallamount");
        if (totalAllAmount != null) {
            String upperAllAmount = AmountUpperHelper.amountConvertUppercase(totalAllAmount, currencyNumber);
            sourceBill.set("uppertotalallamount", upperAllAmount);
        }

    }

    /**
     * 处理付款计划金额
     */
    private void processAmountPlan(DynamicObject bill) {
        // For the "x" variants the pay-plan context is still built from the plain contract key,
        // such as "conm_salcontract".
        String billEntityKey = this.getBillEntityKey();
        if (isSalContract(billEntityKey)) {
            CommonContext payPlanCommonText = SalContractBillHelper.getPayPlanCommonText("conm_salcontract");
            AmountPlanHelper.calAmountPlanForDynamicObject(payPlanCommonText, bill);
        }

        // The two checks cannot both match, so at most one plan calculation runs.
        if (isPurContract(billEntityKey)) {
            CommonContext payPlanCommonText = PurContractBillHelper.getPayPlanCommonText("conm_purcontract");
            AmountPlanHelper.calAmountPlanForDynamicObject(payPlanCommonText, bill);
        }

    }
}
