/*
 * Checks sales contract change bills on submit, one bill at a time. validate runs the
 * material-detail check and then the collection-plan check for every entity, so both can add
 * errors to the same bill. For rows marked as changed, the material-detail check reads the
 * execution control from the contract type and compares the new figures with the quantities and
 * amounts already linked downstream. For rows marked as deleted, it blocks deletion while any
 * linked quantity is positive. The collection-plan check blocks deleting plan rows that already
 * have a linked collection amount, and no check stops the others.
 */
package kd.scmc.conm.validation.contract;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.ExcuteControlEnum;

/**
 * 描述：销售合同提交操作校验：
 * 1、物料明细变更类型为变更且执行控制含数量时，变更后：发货上限数量>=关联发货数量，价税合计>=关联应收金额，数量>=关联订货数量及关联应收数量；
 * 2、物料明细变更类型为删除的行，若【关联订货数量、关联应收数量、已订货数量、关联发货数量】有一个大于0，则不能删除；
 * 3、收款计划变更类型为删除的行，若关联收款金额大于0，则不能删除。
 */
public class XSalContractSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            // 物料明细
            checkEntry(extend);
            // 收款计划
            checkPayEntry(extend);
        }
    }

    private void checkEntry(ExtendedDataEntity extend) {
        DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
        // Without a contract type the control falls back to no-control, so changed rows skip every
        // comparison below while deleted rows are still checked.
        DynamicObject contType = extend.getDataEntity().getDynamicObject("type");
        // 执行控制
        String contexecute = (contType != null) ? contType.getString("excutecontrol") : ExcuteControlEnum.NOCONTROL.getValue();
        // 循环校验
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject billEntry = entrys.get(i);
            // The linked figures are read before the change type is known because the changed-row
            // and deleted-row branches both use them.
            BigDecimal baseQty = billEntry.getBigDecimal("baseqty"); // 数量
            BigDecimal associatedBaseQty = billEntry.getBigDecimal("joinorderbaseqty"); // 关联订货数量
            BigDecimal arJoinBaseQty = billEntry.getBigDecimal("arjoinbaseqty"); // 关联应收数量
            BigDecimal orderBaseQty = billEntry.getBigDecimal("orderbaseqty"); // 已订货数量
            BigDecimal joinDeliverQty = billEntry.getBigDecimal("joindeliverqty"); // 关联发货数量
            
            // Rows whose change type is neither update nor cancel pass without any check.
            if (ChangeTypeEnum.UPDATE.getValue().equals(billEntry.getString("billentrychangetype"))) {// 变更
                // Only controls that include quantity trigger the three comparisons; under
                // amount-only or amount-and-price control, changed rows are not checked, not even
                // for the amount comparison below.
                if (ExcuteControlEnum.QTY.getValue().equals(contexecute) || ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contexecute) || ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contexecute)) {// 数量 金额数量 金额数量单价
                	
                	BigDecimal deliverQtyUp = billEntry.getBigDecimal("deliverqtyup"); // 发货上限数量
                	// Row numbers in messages are 1-based, so the first entry is reported as row
                	// 1.
                	int row = i + 1;
                	// compareTo ignores scale, so an upper limit of 10.00 against 10 delivered
                	// passes; only a strictly lower limit fails.
                	if(deliverQtyUp.compareTo(joinDeliverQty) < 0){
                		addErrorMessage(extend, ResManager.loadKDString("物料明细第【%s】行变更后的“发货上限数量”<“关联发货数量”，不允许提交。", "SM-W-084820", "scmc-conm-opplugin", row));
                	}
                	
                	BigDecimal amountAndTax = billEntry.getBigDecimal("amountandtax");
                	BigDecimal arJoinAmount = billEntry.getBigDecimal("arjoinamount");
                	// The tax-inclusive amount may equal the amount already linked to receivables
                	// but must not fall below it.
                	if(amountAndTax.compareTo(arJoinAmount) < 0) {
                		addErrorMessage(extend, ResManager.loadKDString("第%1$s行分录的价税合计小于关联应收金额，不允许提交。", "SM-E-476148", "scmc-sm-opplugin", row));
                	}
                	
                    // Both linked quantities must be covered: with quantity 8, linked order
                    // quantity 5 and linked receivable quantity 10, the second comparison fails
                    // and the row is reported.
                    if (baseQty.compareTo(associatedBaseQty) < 0 || baseQty.compareTo(arJoinBaseQty) < 0) {// 数量大于等于关联订货数量或者关联应收数量
                        addErrorMessage(extend,
                            ResManager.loadKDString("物料明细第%s行变更后的“数量”必须大于等于合同的“关联订货数量”或“关联应收数量”。", "XSalContractSubmitValidator_0", "scmc-conm-opplugin", row));
                    }
                }
            } else if (ChangeTypeEnum.CANCEL.getValue().equals(billEntry.getString("billentrychangetype"))) {// 删除
                // Any one positive figure among the four blocks deletion; the row can be deleted
                // only when all four are zero or below.
                if (associatedBaseQty.compareTo(BigDecimal.ZERO) > 0 || arJoinBaseQty.compareTo(BigDecimal.ZERO) > 0 || orderBaseQty.compareTo(BigDecimal.ZERO) > 0
                    || joinDeliverQty.compareTo(BigDecimal.ZERO) > 0) {
                    int row = i + 1;
                    addErrorMessage(extend, ResManager.loadKDString(
                        "物料明细第%s行的“关联订货数量”或“关联应收数量”或“已订货数量”或“关联发货数量”大于0，不能删除。", "XSalContractSubmitValidator_1", "scmc-conm-opplugin", row));
                }
            }
        }
    }

    /**
     * 收款计划：变更类型=删除的行，若关联收款金额>0，则不允许提交
     * 
     * @param extend 标准的扩展的Model
     */
    private void checkPayEntry(ExtendedDataEntity extend) {
        DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("payentry");
        // 循环校验
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject billEntry = entrys.get(i);
            BigDecimal joinPayAmount = billEntry.getBigDecimal("joinpayamount"); // 关联收款金额
            
            if (ChangeTypeEnum.CANCEL.getValue().equals(billEntry.getString("payentrychangetype"))) {// 删除
                if (joinPayAmount.compareTo(BigDecimal.ZERO) > 0) {
                    // Unlike the material rows, the row number is inserted with String.format
                    // after the text is loaded, and the message is raised at error level.
                    addMessage(extend, String.format(
                        ResManager.loadKDString("收款计划第%s行的“关联收款金额”大于0，不能删除。", "XSalContractSubmitValidator_3", "scmc-conm-opplugin"), i + 1 ), ErrorLevel.Error);
                }
            }
        }
    }

}
