/*
 * On submit and co-publish, checks that a contract carries the figures that its type's execution
 * control requires. For each bill it reads the control from the contract type. It requires
 * material rows when the bill property is not "A" or the control involves quantity or price, and
 * it requires a non-zero total when the control involves amount. It then checks each non-deleted
 * row for a non-zero quantity or price as the control demands. A row-cancel flag, looked up by
 * entity name, turns off the amount, quantity and price checks when true.
 */
package kd.scmc.conm.validation.tpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.conm.business.helper.XContractHelper;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.ExcuteControlEnum;

/**
 * 描述：提交校验：
 * 1）非整单范围或合同执行控制含数量、单价时，“物料明细”不能为空
 * 2）合同执行控制含金额时，“价税合计”必填
 * 3）合同执行控制含数量时，“物料明细”行的数量必填
 * 4）合同执行控制含单价时，“物料明细”行的单价必填
 * 
 */
public class SubmitControlValidator extends AbstractValidator {
	/**
	 * Shared zero for the compareTo tests; compareTo treats 0.00 and 0 as equal, so a zero of any
	 * scale counts as missing.
	 */
	private static final BigDecimal ZERO = BigDecimal.ZERO;

	@Override
	public void validate() {
        // There is no default branch, so other operation keys add no messages.
        switch (this.getOperateKey()) {
            case "submit":
            case "copublish":
            	for (ExtendedDataEntity data : this.dataEntities) {
            		// 基础数据		
            		DynamicObject bill = data.getDataEntity();
            		
            		// 是否变更时行取消
            		Boolean rowCancel = XContractHelper.isRowCancel(bill.getDataEntityType().getName());
					
					// 合同执行控制条件
					DynamicObject contType = bill.getDynamicObject("type");
					// Without a contract type no check runs for the bill, not even the empty-entry
					// check.
					if (contType != null) {
						String contCtrl = contType.getString("excutecontrol");
						
						String conmprop = bill.getString("conmprop");
						
						// A null property counts as not "A", so rows are then required whatever
						// the control is.
						if (conmprop == null || !"A".equals(conmprop) 
								|| ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl)
								|| ExcuteControlEnum.AMOUNT_PRICE.getValue().equals(contCtrl)
								|| ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl)
								|| ExcuteControlEnum.QTY.getValue().equals(contCtrl)
								|| ExcuteControlEnum.PRICE.getValue().equals(contCtrl)) {					
							// 非整单范围时或
							// 合同控制条件为金额数量、金额单价、金额数量单价、数量、单价，明细物料不能为空
							
							DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
							
							if (entrys.size() == 0) {
								String msg = ResManager.loadKDString("请填写“物料明细”。", "SubmitControlValidator_2", "scmc-conm-opplugin");
								addMessage(data, msg, ErrorLevel.Error);
								// continue moves on to the next bill, so a bill without rows gets
								// only this one message and skips the amount check.
								continue;
							}							
						}			
						
						DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
						
						// 合同控制条件包含控制金额，且价税合计为0，则不允许合同提交
						BigDecimal totalallamount = bill.getBigDecimal("totalallamount");
						// A total of 0.00 also fails this compareTo test; quantity-only or
						// price-only control never requires the total.
						if ((ExcuteControlEnum.AMOUNT.getValue().equals(contCtrl)
								|| ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl)
								|| ExcuteControlEnum.AMOUNT_PRICE.getValue().equals(contCtrl)
								|| ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl))
								&& totalallamount.compareTo(ZERO) == 0
								&& !rowCancel){
							String msg = ResManager.loadKDString("请填写“价税合计”。", "SubmitControlValidator_1", "scmc-conm-opplugin");
							addMessage(data, msg, ErrorLevel.Error);
						}
																		
						// qty and price are reassigned from each row before use, so their starting
						// value of zero is never read.
						BigDecimal qty = ZERO;
						BigDecimal price = ZERO;
						for (int i = 0; i < entrys.size(); i++) {
							DynamicObject entry = entrys.get(i);
							qty = entry.getBigDecimal("qty");
							price = entry.getBigDecimal("price");
			            	// 序号
			    			int seq = i + 1;
			            	
			                // 只校验变更类型不为删除的行
			    			String billentrychangetype = entry.getString("billentrychangetype");
			    			// Deleted rows need no quantity or price.
			    			if(!ChangeTypeEnum.CANCEL.getValue().equals(billentrychangetype)){
				    			
			    				// 合同执行控制条件：赠品校验				    				
			    				boolean isPresent = Boolean.TRUE.equals(entry.getBoolean("ispresent"));
			    				// Gift rows need only a quantity, and only under controls that
			    				// include quantity; their price may stay zero even under price
			    				// controls.
			    				if (isPresent) {
			    					if ((ExcuteControlEnum.QTY.getValue().equals(contCtrl)
				    						|| ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl) 
				    						|| ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl))
				    						&& qty.compareTo(ZERO) == 0
				    						&& !rowCancel) {
				    					String msg = ResManager.loadKDString("请填写“物料明细”第%1$s行:%2$s。", "SubmitControlValidator_0", "scmc-conm-opplugin");
				    					addMessage(data, String.format(msg, seq, joinString(ExcuteControlEnum.QTY.getName())), ErrorLevel.Error);
				    				}
			    				}else {
				                	// 合同执行控制条件：数量必填校验
					    			if((ExcuteControlEnum.QTY.getValue().equals(contCtrl)
					    					|| ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl)
					    					)
					    					&& qty.compareTo(ZERO) == 0
					    					&& !rowCancel){
					    				String msg = ResManager.loadKDString("请填写“物料明细”第%1$s行:%2$s。", "SubmitControlValidator_0", "scmc-conm-opplugin");
					    				addMessage(data, String.format(msg, seq, joinString(ExcuteControlEnum.QTY.getName())), ErrorLevel.Error);
					    			}
				                	// 合同执行控制条件：单价必填校验
				    				if ((ExcuteControlEnum.PRICE.getValue().equals(contCtrl)
				    						|| ExcuteControlEnum.AMOUNT_PRICE.getValue().equals(contCtrl)
				    						)
				    						&& price.compareTo(ZERO) == 0
				    						&& !rowCancel){
				    					String msg = ResManager.loadKDString("请填写“物料明细”第%1$s行:%2$s。", "SubmitControlValidator_0", "scmc-conm-opplugin");
				    					addMessage(data, String.format(msg, seq, joinString(ExcuteControlEnum.PRICE.getName())), ErrorLevel.Error);
				    				}
				                	// 合同执行控制条件：数量、单价必填校验
				    				if (ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl)
				    						&& (qty.compareTo(ZERO) == 0 || price.compareTo(ZERO) == 0)
				    						&& !rowCancel){
				    					// Under amount, quantity and price control, a row missing
				    					// either value gets a single message naming both fields
				    					// rather than one message per field.
				    					String msg = ResManager.loadKDString("请填写“物料明细”第%1$s行:%2$s。", "SubmitControlValidator_0", "scmc-conm-opplugin");
				    					addMessage(data, String.format(msg, seq, joinString(ExcuteControlEnum.QTY.getName() + "、" + ExcuteControlEnum.PRICE.getName())),
				    							ErrorLevel.Error);
				    				}
				    				// 合同执行控制条件：无需控制
				                    if (ExcuteControlEnum.NOCONTROL.getValue().equals(contCtrl)) {
				                    	
				                    }
			    				}
			    			}
						}
					}
            	}
            	break;
        }
        
	}
	
	/**
	 * Splits a list of names on the Chinese enumeration comma, wraps each part in Chinese double
	 * quotes and rejoins them with the same comma, so "x、y" becomes "“x”、“y”" and a name without
	 * the comma is simply quoted.
	 */
	private String joinString(String str) {
		String[] split = str.split("、");
		List<String> strs = new ArrayList<>(split.length);
		for (String s : split) {
			strs.add("“" + s + "”");
		}
		return String.join("、", strs);
	}

}
