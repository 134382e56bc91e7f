/*
 * Checks purchase and sales contract change bills on submit. A first pass over the batch validates
 * entry quantities against the contract type's execution control, and outside row-cancel mode it
 * rejects bills whose entries are all cancelled; in row-cancel mode, changed sales entries are
 * compared with upstream quantities that querySrcBillEntryMap loads into srcBillEntryMap before
 * the pass. The same pass collects the frame numbers of renewal bills and the bill numbers of all
 * bills. Two later queries use these to check date overlap against the contract that was renewed
 * and against downstream renewal contracts.
 */
package kd.scmc.conm.validation.contract;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.conm.business.helper.XContractHelper;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.ExcuteControlEnum;

/**
 * description: 采购/销售合同变更单提交校验规则
 *
 */
public class XContractSubmitValidator extends AbstractValidator {

	/**
	 * Maps an upstream entry id to its original quantity; it is replaced at the start of every
	 * validate call and stays empty unless the operation is a row cancel.
	 */
	private Map<Long, BigDecimal> srcBillEntryMap = new HashMap<>(16);
    @Override
    public void validate() {
        // Frame numbers of change bills marked as renewals, later matched against the bill numbers
        // of the source contracts.
        Set<String> srcBillNoSet = new HashSet<String>();
        // Bill numbers of every change bill of the two entities, later matched against the frame
        // numbers of downstream renewal contracts.
        Set<String> curBillNoSet = new HashSet<String>();
        String curEntityName = null;
        
		// 判断是否为行取消
		Boolean rowCancel = XContractHelper.isRowCancel(this.getEntityKey());

		// Loaded before the loop so that upstream quantities come from one query per source
		// entity, not one query per entry.
		srcBillEntryMap = querySrcBillEntryMap(rowCancel);

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            // After the loop this holds the last bill's entity name, so the downstream entity below
            // is chosen for the whole batch from that name.
            curEntityName = bill.getDataEntityType().getName();

            // Only the two change entities feed the renewal sets; bills of other entities still go
            // through the quantity checks below.
            if ("conm_xpurcontract".equals(curEntityName)
                    || "conm_xsalcontract".equals(curEntityName)) {
                boolean isRenew = bill.getBoolean("isrenew");
                String frameNum = bill.getString("framenum");
                if (isRenew) {
                    srcBillNoSet.add(frameNum);
                }
                curBillNoSet.add(bill.getString("billno"));
            }

            // 数量校验
            DynamicObject contType = bill.getDynamicObject("type");
            if(contType == null){
                continue;
            }
            String contCtrl = contType.getString("excutecontrol");
            String conmprop = bill.getString("conmprop");
            // conmprop 为 A 且执行管控不在以下类型时跳过
            if(conmprop != null && "A".equals(conmprop)
                    && !(ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl) || ExcuteControlEnum.AMOUNT_PRICE.getValue().equals(contCtrl)
                    || ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl) || ExcuteControlEnum.QTY.getValue().equals(contCtrl)
                    || ExcuteControlEnum.PRICE.getValue().equals(contCtrl))){
                // Skipping here also skips the all-cancel check for this bill.
                continue;
            }
            boolean isSalContract = "conm_xsalcontract".equals(curEntityName); 

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			// Stays true only if every non-null entry has the CANCEL change type; with no entries
			// it stays true, so outside row-cancel mode an empty entry list also gets the
			// all-cancel error.
			boolean isAllCancel = true;
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject billEntry = entrys.get(i);
                if(billEntry == null){
                    continue;
                }
                String entryChangeType = billEntry.getString("billentrychangetype");
				if (!ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
					isAllCancel = false;
				}
                BigDecimal qty = billEntry.getBigDecimal("qty");
                // A null quantity counts as zero, and compareTo ignores scale, so 0.00 also counts
                // as zero.
                boolean qtyZero = qty == null || BigDecimal.ZERO.compareTo(qty) == 0;

                if (rowCancel != null && rowCancel) {
                    // 行取消时只校验销售合同中数量为空的分录
                    if (isSalContract && qtyZero) {
                        // Example: upstream quantity 5, new quantity 0, control QTY gives an error
                        // on row i+1; an upstream quantity of 0, or an entry id missing from the
                        // map, gives none. Row numbers count null entries too.
                        if (ChangeTypeEnum.UPDATE.getValue().equals(entryChangeType)) {
                            // 变更时，判断上游对应数量，为0时不校验，大于零则校验
                            Long srcEntryId = billEntry.getLong("billentrysrcid");
                            BigDecimal srcQty = srcBillEntryMap.get(srcEntryId);
                            if (srcQty != null && srcQty.compareTo(BigDecimal.ZERO) > 0 && (ExcuteControlEnum.QTY.getValue().equals(contCtrl) || ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl) || ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl))) {
                                this.addMessage(data, String.format(ResManager.loadKDString("请填写“物料明细”第%1$s行的“数量”。", "XPurContractSubmitValidator_6", "scmc-conm-opplugin", new Object[0]), i + 1), ErrorLevel.Error);
                            }
                        } else if (ChangeTypeEnum.ADDNEW.getValue().equals(entryChangeType) && (ExcuteControlEnum.QTY.getValue().equals(contCtrl) || ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl) || ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl))) {
                            this.addMessage(data, String.format(ResManager.loadKDString("请填写“物料明细”第%1$s行的“数量”。", "XPurContractSubmitValidator_6", "scmc-conm-opplugin", new Object[0]), i + 1), ErrorLevel.Error);
                        }
                    }
                } else {
                    // Outside row cancel, any entry with a zero or missing quantity fails under
                    // the three quantity controls, whatever its change type and for both purchase
                    // and sales bills.
                    if (qtyZero && (ExcuteControlEnum.QTY.getValue().equals(contCtrl) || ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl) || ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl))) {
                        this.addMessage(data, String.format(ResManager.loadKDString("请填写“物料明细”第%1$s行的“数量”。", "XPurContractSubmitValidator_6", "scmc-conm-opplugin", new Object[0]), i + 1), ErrorLevel.Error);
                    }
                }
            }
			// A null rowCancel skips this check as well as the row-cancel branch above.
			if (rowCancel != null && !rowCancel && isAllCancel) {
				this.addMessage(data, ResManager.loadKDString("物料明细不允许全部取消。", "XContractSubmitValidator_0", "scmc-conm-opplugin", new Object[0]), ErrorLevel.Error);
			}
        }
        // Maps the change entity to the contract entity it changes; any other name leaves this
        // empty, and both date checks below are skipped.
        String downEntityName = "";
        if ("conm_xpurcontract".equals(curEntityName)) {
            downEntityName = "conm_purcontract";
        }
        if ("conm_xsalcontract".equals(curEntityName)) {
            downEntityName = "conm_salcontract";
        }
        // 续签合同日期校验
        if (StringUtils.isNotEmpty(downEntityName) && srcBillNoSet.size() > 0) {
            // Loads the contracts that the renewal bills were renewed from; the map below is keyed
            // by bill number, so for a duplicate bill number the last row returned wins.
            DynamicObjectCollection srcContracts = QueryServiceHelper.query(downEntityName,
                    "id,billno,biztimebegin,biztimeend",
                    new QFilter("billno", "in", srcBillNoSet).toArray());
            if (srcContracts != null && srcContracts.size() > 0) {
                Map<String, Map<String, Object>> map = new HashMap<>();

                for (DynamicObject srcContract : srcContracts) {
                    Map<String, Object> dateMap = new HashMap<>();
                    dateMap.put("srcbiztimebegin", srcContract.getDate("biztimebegin"));
                    dateMap.put("srcbiztimeend", srcContract.getDate("biztimeend"));
                    dateMap.put("srcbillno", srcContract.getString("billno"));
                    map.put(srcContract.getString("billno"), dateMap);
                }

                // Walks the whole batch, but only renewal bills whose frame number matched a
                // loaded contract are checked, and only when all four dates are present.
                for (ExtendedDataEntity extend : this.dataEntities) {
                    DynamicObject bill = extend.getDataEntity();
                    Date bizTimeBegin = bill.getDate("biztimebegin");
                    Date bizTimeEnd = bill.getDate("biztimeend");
                    Map<String, Object> dateMap = map.get(bill.getString("framenum"));
                    if(dateMap != null && bill.getBoolean("isrenew")){
                        Date srcBizTimeBegin = (Date)dateMap.get("srcbiztimebegin");
                        Date srcBizTimeEnd = (Date)dateMap.get("srcbiztimeend");
                        String srcBillNo = (String)dateMap.get("srcbillno");
                        if(bizTimeBegin != null && bizTimeEnd != null && srcBizTimeBegin != null && srcBizTimeEnd != null){
                            // A renewal must start strictly after the source contract ends: a
                            // start date equal to the source end date fails, while a start one day
                            // later passes.
                            if(bizTimeBegin.compareTo(srcBizTimeEnd) > 0){
                                continue;
                            }
                            String formatDate = formatDate(srcBizTimeEnd);
                            String tip = String.format(ResManager.loadKDString("变更单原合同由“%1$s”续签生成，变更后的起始日期应晚于“%2$s”，请进行修改。", 
                                "XContractRenewValidator_0", "scmc-conm-opplugin"), srcBillNo, formatDate);
                            this.addMessage(extend, tip, ErrorLevel.Error); 
                        }
                    } 
                }
            }
        }

        if (StringUtils.isNotEmpty(downEntityName) && curBillNoSet.size() > 0) {
            // Finds renewal contracts whose frame number is one of the batch's bill numbers; the
            // map is keyed by frame number, so when several renewals share one, only the last row
            // returned is kept.
            DynamicObjectCollection downContracts = QueryServiceHelper.query(downEntityName,
                    "id,billno,framenum,biztimebegin,biztimeend",
                    new QFilter("framenum", "in", curBillNoSet)
                            .and(new QFilter("isrenew", "=", Boolean.TRUE)).toArray());
            if (downContracts != null && downContracts.size() > 0) {
                Map<String, Map<String, Object>> map = new HashMap<>();

                for (DynamicObject srcContract : downContracts) {
                    Map<String, Object> dateMap = new HashMap<>();
                    dateMap.put("downbiztimebegin", srcContract.getDate("biztimebegin"));
                    dateMap.put("downbiztimeend", srcContract.getDate("biztimeend"));
                    dateMap.put("downbillno", srcContract.getString("billno"));
                    map.put(srcContract.getString("framenum"), dateMap);
                }

                for (ExtendedDataEntity extend : this.dataEntities) {
                    DynamicObject bill = extend.getDataEntity();
                    Date bizTimeBegin = bill.getDate("biztimebegin");
                    Date bizTimeEnd = bill.getDate("biztimeend");

                    Map<String, Object> dateMap = map.get(bill.getString("billno"));
                    if(dateMap != null){
                        Date downBizTimeBegin = (Date)dateMap.get("downbiztimebegin");
                        Date downBizTimeEnd = (Date)dateMap.get("downbiztimeend");
                        String downBillNo = (String)dateMap.get("downbillno");
                        if(bizTimeBegin != null && bizTimeEnd != null && downBizTimeBegin != null && downBizTimeEnd != null){
                            // The changed end date must be strictly earlier than the renewal's
                            // start date; equal dates produce the error.
                            if(downBizTimeBegin.compareTo(bizTimeEnd) > 0){
                                continue;
                            }

                            String formatDate = formatDate(downBizTimeBegin);
                            String tip = String.format(
                                ResManager.loadKDString(
                                    "变更单原合同下游存在续签合同“%1$s”，请确保变更后的截止日期早于“%2$s”。",
                                    "XContractRenewValidator_1",
                                    "scmc-conm-opplugin"),
                                downBillNo,
                                formatDate);
                                this.addMessage(extend, tip, ErrorLevel.Error); 
                        } 
                    } 
                }
            }
        }

    }

    /**
     * Formats a date as year-month-day; callers pass only dates they have already checked for
     * null.
     */
    private String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }
    
    /**
	 * 查询上游原数量集合
	 */
	private Map<Long, BigDecimal> querySrcBillEntryMap(Boolean rowCancel) {
		// Returns an empty map unless rowCancel is Boolean true.
		Map<Long, BigDecimal> result = new HashMap<>(16);
		if (rowCancel != null && rowCancel) {
			// 保存来源单据信息，方便批量查询
			Map<String, Set<Long>> entitySrcIds = new HashMap<>(2);
			// Only sales change bills with a non-blank source entity contribute; entry ids are
			// grouped by source entity so that each entity gets a single query.
			for (ExtendedDataEntity extData : dataEntities) {
				DynamicObject bill = extData.getDataEntity();
				if (bill == null || bill.getDataEntityType() == null
						|| !"conm_xsalcontract".equals(bill.getDataEntityType().getName())) {
					continue;
				}
				String srcEntity = bill.getString("sourcebillentity");
				if (StringUtils.isBlank(srcEntity)) {
					continue;
				}
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
				if (entrys != null) {
					for (DynamicObject entry : entrys) {
						if (entry != null) {
							BigDecimal qty = entry.getBigDecimal("qty");
							String changeType = entry.getString("billentrychangetype");
							if ((qty == null || BigDecimal.ZERO.compareTo(qty) == 0)
									&& ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
								// 分录数量为0，且变更类型为“变更”。才需要查询上游数量
								entitySrcIds.computeIfAbsent(srcEntity, k -> {
									return new HashSet<>(16);
								}).add(entry.getLong("billentrysrcid"));
							}
						}
					}
				}
			}
			// 查询上游原数量
			for (Map.Entry<String, Set<Long>> entry : entitySrcIds.entrySet()) {
				Set<Long> srcEntryIds = entry.getValue();
				if (srcEntryIds == null || srcEntryIds.isEmpty()) {
					continue;
				}
				// Reads the source entity's entries by entry id and maps each entry id to its
				// quantity; ids with no row stay absent, which the caller treats as having no
				// upstream quantity. The data set is closed when the block exits.
				try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entry.getKey(),
						"id,billentry.id as entryid,billentry.qty as qty",
						new QFilter[] {
								new QFilter("billentry.id", "in", srcEntryIds) },
						null)) {
					while (queryDataSet != null && queryDataSet.hasNext()) {
						Row row = queryDataSet.next();
						result.put(row.getLong("entryid"), row.getBigDecimal("qty"));
					}
				}
			}
		}
		return result;
	}
}
