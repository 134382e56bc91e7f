/*
 * Validates purchase contract change submissions across material rows (billentry) and payment plan
 * rows (payentry). validate first runs the quantity and payment-amount checks on each bill. It
 * then makes two more passes over all bills: one rejects fully cancelled payment plans and
 * material rows without a settlement organization, and one requires quantities and the bill's
 * total amount-with-tax where the contract type's execution control covers them. That last pass
 * reads source-row quantities through getSrcBillEntryMap. An extension plugin can switch off the
 * quantity comparison per row through isCheckEntryQtyCompare. Every failure becomes an error
 * message on its bill, and no check stops the others from running.
 */
package kd.scmc.conm.validation.contract;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.conm.business.helper.XContractHelper;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.ExcuteControlEnum;
import kd.sdk.scmc.conm.extpoint.IXContractPlugin;

/**
 * @description: 采购合同提交校验
 */
public class XPurContractSubmitValidator extends AbstractValidator {
    private static final BigDecimal ZERO = BigDecimal.ZERO;

    /**
     * Messages from all four checks accumulate on the same bills; none of the checks reads
     * another's results.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.getDataEntities()) {
            checkEntryQty(extend);
            checkEntryAmount(extend);
        }
        cancelEntrys();
        checkEntryAndAmount();
    }

    /**
     * 源单行ID与数量之间的映射关系
     */
    private Map<Long, Object> getSrcBillEntryMap(DynamicObject xBill) {
        // Returns an empty map when the bill is null or has no zero-quantity UPDATE row. In that
        // case every lookup by the caller yields null and its source-quantity branch is skipped.
        Map<Long, Object> srcBillEntryMap = new HashMap<>(16);

        //传递主体对象校验
        if (xBill == null) {
            return srcBillEntryMap;
        }
        Set<Long> srcBillEntryIds = new HashSet<>(16);
        // This is the entity queried below for the source rows' quantities.
        String sourcebillentity = xBill.getString("sourcebillentity");


        DynamicObjectCollection xBillEntry = xBill.getDynamicObjectCollection("billentry");

        for (int i = 0; i < xBillEntry.size(); i++) {
            DynamicObject entry = xBillEntry.get(i);
            if (entry != null) {
                BigDecimal qty = entry.getBigDecimal("qty");
                String changeType = entry.getString("billentrychangetype");

                // Only zero-quantity UPDATE rows are collected, which matches the condition
                // checkEntryAndAmount tests before its lookup. For example, an UPDATE row with qty
                // 0 is collected, while one with qty 3 or an ADDNEW row is not.
                if (qty != null && qty.compareTo(BigDecimal.ZERO) == 0 && ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                    //数量为0 并且变更方式为变更
                    //则将其源单行id收集起来，查询其原始单据的行数量
                    srcBillEntryIds.add(entry.getLong("billentrysrcid"));
                }
            }
        }
        if (srcBillEntryIds == null || srcBillEntryIds.isEmpty()) {
            return srcBillEntryMap;
        }
        //查询源单行的数量

        DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), sourcebillentity, "id,billentry.id as entryid,billentry.qty as qty", new QFilter[]{new QFilter("billentry.id", "in", srcBillEntryIds)}, null);
        try {
            while (queryDataSet != null && queryDataSet.hasNext()) {
                Row bill = queryDataSet.next();
                Long entryid = bill.getLong("entryid");
                BigDecimal qty = bill.getBigDecimal("qty");
                srcBillEntryMap.put(entryid, qty);
            }

        } finally {
            if (queryDataSet != null) {
                queryDataSet.close();
            }
        }

        return srcBillEntryMap;
    }

    /**
     * 检查物料明细行的数量信息 和 价税合计信息
     * 1，变更行数量为0，源单行数量大于0，且执行控制含数量，则报错提示：请填写“物料明细”第X行的“数量”。
     * 2，新增行数量为0，且执行控制含数量，则报错提示同上
     * 3，判‘汇总’字段是否为否，如果为否，则校验‘价税合计’
     * 4，需校验价税合计且执行控制含金额时，价税合计为0，则报错提示：请填写“价税合计”。
     */
    private void checkEntryAndAmount() {

        for (ExtendedDataEntity extend : this.getDataEntities()) {
            DynamicObject xBill = extend.getDataEntity();
            // Bills without a data entity type are skipped, as are bills whose entity name makes
            // XContractHelper.isRowCancel return false.
            if (xBill == null || xBill.getDataEntityType() == null) {
                continue;
            }
            Boolean rowCancel = XContractHelper.isRowCancel(xBill.getDataEntityType().getName());
            if (rowCancel) {
                //源单行id和数量之间的对应
                Map<Long, Object> srcBillEntryMap = this.getSrcBillEntryMap(xBill);

                DynamicObject type = xBill.getDynamicObject("type");
                // With no contract type there is no execution control value, so the bill gets none
                // of these checks.
                if (type != null) {
                    String contCtrl = type.getString("excutecontrol");
                    Boolean isentrysumamt = xBill.getBoolean("isentrysumamt");
                    DynamicObjectCollection xBillEntry = xBill.getDynamicObjectCollection("billentry");
                    if (xBillEntry != null) {
                        BigDecimal qty = BigDecimal.ZERO;
                        // flag turns true when a quantity error is raised on any row, or when any
                        // non-null row is met while isentrysumamt is false. After the loop it
                        // gates the total amount check.
                        boolean flag = false;
                        for (int i = 0; i < xBillEntry.size(); i++) {
                            // seq is the 1-based row number shown in messages.
                            int seq = i + 1;
                            DynamicObject entry = xBillEntry.get(i);
                            if (entry != null) {
                                qty = entry.getBigDecimal("qty");
                                String changeType = entry.getString("billentrychangetype");


                                if (changeType != null && ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                                    //变更方式为变更

                                    if (qty != null && qty.compareTo(ZERO) == 0) {
                                        //数量为0
                                        Long billentrysrcid = entry.getLong("billentrysrcid");
                                        // A zero-quantity UPDATE row whose source row was not
                                        // returned by the query has no map entry and passes.
                                        if (billentrysrcid != null && srcBillEntryMap.get(billentrysrcid) != null) {
                                            // 源单的数量
                                            BigDecimal srcQty = (BigDecimal) srcBillEntryMap.get(billentrysrcid);
                                            // For example, source qty 10, changed qty 0 and
                                            // control AMOUNT_QTY give an error for that row. A
                                            // source qty of 0 gives none, since the source row
                                            // also had zero quantity.
                                            if (srcQty != null && srcQty.compareTo(ZERO) > 0) {
                                                //源单数量不为空，且大于0
                                                if (ExcuteControlEnum.QTY.getValue().equals(contCtrl) ||
                                                        ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl) ||
                                                        ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl)) {
                                                    flag = true;
                                                    //数量控制，数量不能为0
                                                    String msg = ResManager.loadKDString("请填写“物料明细”第%1$s行的“数量”。",
                                                            "XPurContractSubmitValidator_6",
                                                            "scmc-conm-opplugin");
                                                    addMessage(extend, String.format(msg, seq), ErrorLevel.Error);
                                                }
                                            }
                                        }
                                    }
                                }
                                // This adds no message itself; it only makes the total amount
                                // check below run. A null isentrysumamt leaves flag unchanged.
                                if (isentrysumamt != null && !isentrysumamt) {
                                    flag = true;
                                }

                                // A new row has no source row to consult, so a zero quantity under
                                // quantity control fails directly.
                                if (changeType != null && ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
                                    if (qty != null && qty.compareTo(ZERO) == 0) {
                                        //数量为0
                                        if (ExcuteControlEnum.QTY.getValue().equals(contCtrl) ||
                                                ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl) ||
                                                ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl)) {
                                            flag = true;
                                            //数量控制，数量不能为0
                                            String msg = ResManager.loadKDString("请填写“物料明细”第%1$s行的“数量”。",
                                                    "XPurContractSubmitValidator_6",
                                                    "scmc-conm-opplugin");
                                            addMessage(extend, String.format(msg, seq), ErrorLevel.Error);
                                        }
                                    }
                                }
                            }
                        }
                        BigDecimal totalallamount = xBill.getBigDecimal("totalallamount");

                        // Only control values that include amount check the total. For example,
                        // control AMOUNT with isentrysumamt false and totalallamount 0 gives one
                        // total error per bill, while control QTY never does.
                        if (flag && (ExcuteControlEnum.AMOUNT.getValue().equals(contCtrl) ||
                                ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl) ||
                                ExcuteControlEnum.AMOUNT_PRICE.getValue().equals(contCtrl) ||
                                ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl))) {
                            // The total is a bill-level field, so this runs once per bill, after
                            // all rows are seen.
                            if (totalallamount.compareTo(ZERO) == 0) {
                                String msg = ResManager.loadKDString("请填写“价税合计”。",
                                        "XPurContractSubmitValidator_7",
                                        "scmc-conm-opplugin");
                                addMessage(extend, msg, ErrorLevel.Error);
                            }
                        }
                    }
                }
            }
        }
    }

    //校验：付款计划是否全部取消，以及物料明细是否录入结算组织
    private void cancelEntrys() {
        // Null bills are skipped.
        for (ExtendedDataEntity extend : this.getDataEntities()) {
            DynamicObject bill = extend.getDataEntity();
            if (bill == null) {
                continue;
            }
            DynamicObject type = bill.getDynamicObject("type");
            // A bill with no type, or whose type has costexpense unset, skips both the payment
            // plan check and the settlement organization check.
            if (type == null || !type.getBoolean("costexpense")) {
                continue;
            }
            DynamicObjectCollection payentrys = bill.getDynamicObjectCollection("payentry");
            // isAllCancel is cleared by the first non-CANCEL row. The size test keeps an empty
            // payment plan from counting as fully cancelled.
            boolean isAllCancel = true;
            if (payentrys != null) {
                for (DynamicObject entry : payentrys) {
                    if (!ChangeTypeEnum.CANCEL.getValue().equals(entry.getString("payentrychangetype"))) {
                        isAllCancel = false;
                        break;
                    }
                }
                if (isAllCancel && payentrys.size() > 0) {
                    String tip = String.format(ResManager.loadKDString("付款计划不允许全部取消。", "XPurContractSubmitValidator_4", "scmc-conm-opplugin", new Object[0]));
                    addMessage(extend, tip, ErrorLevel.Error);
                }
            }
            DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
            // Rows marked CANCEL need no settlement organization. The break reports only the first
            // remaining row that lacks one; for example, if rows 2 and 4 both lack it, only row 2
            // is named.
            for (int i = 0; i < billentrys.size(); i++) {
                DynamicObject billentry = billentrys.get(i);
                if (billentry == null) {
                    continue;
                }
                String entryChange = billentry.getString("billentrychangetype");
                if (ChangeTypeEnum.CANCEL.getValue().equals(entryChange)) {
                    continue;
                }
                DynamicObject entrysettleorg = billentry.getDynamicObject("entrysettleorg");

                if (entrysettleorg == null) {
                    addMessage(extend, String.format(ResManager.loadKDString("请在物料明细第%s行录入结算组织。", "XPurContractSubmitValidator_5", "scmc-conm-opplugin", new Object[0]), i + 1), ErrorLevel.Error);
                    break;
                }
            }
        }
    }

    /**
     * 采购合同变更提交数量校验
     */
    private void checkEntryQty(ExtendedDataEntity extend) {
        DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
        DynamicObject contType = extend.getDataEntity().getDynamicObject("type");
        //合同执行控制方式
        String contexecute = contType != null ? contType.getString("excutecontrol") : ExcuteControlEnum.NOCONTROL.getValue();
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject billEntry = entrys.get(i);
            BigDecimal baseQty = billEntry.getBigDecimal("baseqty");//合同的基本数量
            BigDecimal associatedBaseQty = billEntry.getBigDecimal("joinorderbaseqty");//合同的关联订货基本数量
            BigDecimal joinPayableBaseQty = billEntry.getBigDecimal("joinpayablebaseqty");//合同的关联应付基本数量
            BigDecimal orderBaseQty = billEntry.getBigDecimal("orderbaseqty");//合同的已定货基本数量
            // 变更方式-变更 + 执行控制-数量
            if (ChangeTypeEnum.UPDATE.getValue().equals(billEntry.getString("billentrychangetype"))
                    && (ExcuteControlEnum.QTY.getValue().equals(contexecute)
                    || ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contexecute)
                    || ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contexecute))) {
                // Under quantity control, the changed base quantity must be at least each of the
                // three linked quantities. For example, baseqty 8 against joinorderbaseqty 10
                // fails unless the plugin asks to skip that row. The plugin is only consulted
                // after a comparison has already failed.
                if ((baseQty.compareTo(associatedBaseQty) < 0 || baseQty.compareTo(joinPayableBaseQty) < 0 ||
                        baseQty.compareTo(orderBaseQty) < 0) && isCheckEntryQtyCompare(extend.getDataEntity(), i)) {
                    int row = i + 1;
                    addMessage(extend, String.format(ResManager.loadKDString("物料明细第%s行变更后的“数量”必须大于等于合同的“关联订货数量”或“关联应付数量”或“已订货数量”。", "XPurContractSubmitValidator_0", "scmc-conm-opplugin", new Object[0]), row), ErrorLevel.Error);
                }
            }
            // 变更方式-删减
            else if (ChangeTypeEnum.CANCEL.getValue().equals(billEntry.getString("billentrychangetype"))) {
                // This runs under any execution control: a cancelled row must have zero ordered,
                // order-linked and payable-linked base quantities.
                if (associatedBaseQty.compareTo(BigDecimal.ZERO) > 0 || joinPayableBaseQty.compareTo(BigDecimal.ZERO) > 0 ||
                        orderBaseQty.compareTo(BigDecimal.ZERO) > 0) {
                    int row = i + 1;
                    addMessage(extend, String.format(ResManager.loadKDString("物料明细第%s行的“关联订货数量”或“关联应付数量”或“已订货数量”大于0，不能删除。", "XPurContractSubmitValidator_1", "scmc-conm-opplugin", new Object[0]), row), ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * Asks the plugins registered for the SCMC_CONM_XCONTRACT_SUBMIT_QTYCHECK extension point
     * whether the 0-based row rowIndex should be compared. The first returned value decides, and
     * with no result the comparison goes ahead.
     */
    private boolean isCheckEntryQtyCompare(DynamicObject xBill, int rowIndex) {
        PluginProxy<IXContractPlugin> pluginProxy = PluginProxy.create(null, IXContractPlugin.class, "SCMC_CONM_XCONTRACT_SUBMIT_QTYCHECK", null);
        List<Boolean> list = pluginProxy.callReplace(plugin -> plugin.isCheckEntryQtyCompare(xBill, rowIndex));
        if (CollectionUtils.isNotEmpty(list)) {
            return list.get(0);
        }
        return true;
    }

    /**
     * 采购合同变更提交金额校验
     */
    private void checkEntryAmount(ExtendedDataEntity extend) {
        DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("payentry");
        DynamicObject contType = extend.getDataEntity().getDynamicObject("type");
        //合同执行控制方式
        String contexecute = contType != null ? contType.getString("excutecontrol") : ExcuteControlEnum.NOCONTROL.getValue();
        // Same scheme as the quantity check, applied to payment plan rows under amount or quantity
        // control.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject billEntry = entrys.get(i);
            BigDecimal payAmount = billEntry.getBigDecimal("payamount");//付款金额
            BigDecimal joinPayAmount = billEntry.getBigDecimal("joinpayamount");//关联付款金额
            // 变更方式-变更 + 执行控制-金额或数量
            if (ChangeTypeEnum.UPDATE.getValue().equals(billEntry.getString("payentrychangetype"))
                    && (ExcuteControlEnum.QTY.getValue().equals(contexecute)
                    || ExcuteControlEnum.AMOUNT.getValue().equals(contexecute)
                    || ExcuteControlEnum.AMOUNT_PRICE.getValue().equals(contexecute)
                    || ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contexecute)
                    || ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contexecute))) {
                // For example, payamount 500 against joinpayamount 600 fails, while equal amounts
                // pass.
                if (payAmount.compareTo(joinPayAmount) < 0) {
                    int row = i + 1;
                    addMessage(extend, String.format(ResManager.loadKDString("付款计划第%s行变更后的“付款金额”必须大于等于“关联付款金额”。", "XPurContractSubmitValidator_2", "scmc-conm-opplugin", new Object[0]), row), ErrorLevel.Error);
                }
            }
            // 变更方式-删减
            else if (ChangeTypeEnum.CANCEL.getValue().equals(billEntry.getString("payentrychangetype"))) {
                // As with material rows, cancellation is checked under any execution control, and
                // a row with joinpayamount above zero cannot be cancelled.
                if (joinPayAmount.compareTo(BigDecimal.ZERO) > 0) {
                    int row = i + 1;
                    addMessage(extend, String.format(ResManager.loadKDString("付款计划第%s行的“关联付款金额”大于0，不能删除。", "XPurContractSubmitValidator_3", "scmc-conm-opplugin", new Object[0]), row), ErrorLevel.Error);
                }
            }
        }
    }
}
