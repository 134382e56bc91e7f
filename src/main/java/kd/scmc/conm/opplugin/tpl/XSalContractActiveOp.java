/*
 * After the bizvalid operation's transaction, copies cancelled entry rows of the operated bills
 * back into their source bills, saves those source bills grouped by entity, then reconciles the
 * source bills' invoice plans. endOperationTransaction reloads the bills and their source bills in
 * batches through batchLoadAsMap, calls processCancelEntry when the change model enables row
 * cancel, and passes the collected source bills to recalcBillingPlanBatch. That method deletes
 * plans whose source row no longer qualifies, syncs project, WBS and header amounts, and spreads a
 * changed price-and-tax total over the plan rows by rate. Any exception in the invoice plan step
 * is caught and logged, so it does not propagate.
 */
package kd.scmc.conm.opplugin.tpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.UpBillEnableWBSaveHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MetadataUtils;
import kd.scmc.conm.enums.ChangeTypeEnum;

/**
 * 销售合同激活操作插件（用于处理二次定版的数据回写）<br>
 */
public class XSalContractActiveOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(XSalContractActiveOp.class);

	private static final String F_AMOUNT_AND_TAX = "amountandtax";

	private static final String BILLING_PLAN_ENTITY = "msbd_invoiceplan";

	private static final String BILLING_PLAN_ENTRY = "invoiceplanentry";

	private static final String PLAN_BIZ_BILL_ID = "bizbillid";

	/**
	 * Dotted path to the number of the plan's business bill entity, matched against the source
	 * entity name in the plan filter.
	 */
	private static final String PLAN_BIZ_BILL_ENTITY = "bizbillentity.number";

	/**
	 * Plan header field holding the source entry row id, used to find that row among the collected
	 * source rows.
	 */
	private static final String PLAN_BIZ_ENTRY_ID = "bizbillentryid";

	private static final String PLAN_ROW_INVOICE_AMOUNT = "invoiceamount";

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		// Only the bizvalid operation is handled; every other key returns right after the base
		// call.
		if ("bizvalid".equals(e.getOperationKey()) == false) {
			return ;
		}
		if (CommonUtils.isNull(e.getDataEntities())) {
			return ;
		}

		// 批量获取当前单据主键
		DynamicObject[] bills = e.getDataEntities();
		// Null entities are dropped; if none remain there is nothing to reload.
		Object[] billPks = Arrays.stream(bills)
				.filter(Objects::nonNull)
				.map(DataEntityBase::getPkValue)
				.toArray();

		if (billPks.length == 0) return;

	    String billEntityName = billEntityType.getName();
	    
	    // 使用辅助方法批量加载当前单据
	    Map<Object, DynamicObject> billMap = batchLoadAsMap(billEntityName, billPks);

		// 批量获取源单（按实体分组）
		Map<String, Set<Object>> srcIdsByEntity = new HashMap<>(bills.length);
		// Source ids are grouped per source entity so each entity needs a single load, and the
		// HashSet collapses bills that share one source bill.
		for (DynamicObject bill : billMap.values()) {
			final String srcEntity = bill.getString("sourcebillentity");
			final Long srcId = bill.getLong("sourcebillid");
			if (srcEntity != null && srcId != null) {
				srcIdsByEntity.computeIfAbsent(srcEntity, k -> new HashSet<>()).add(srcId);
			}
		}

		// 批量加载源单数据
		Map<String, Map<Object, DynamicObject>> srcBillMaps = new HashMap<>(srcIdsByEntity.size());
		for (Map.Entry<String, Set<Object>> entry : srcIdsByEntity.entrySet()) {
			srcBillMaps.put(entry.getKey(), 
				batchLoadAsMap(entry.getKey(), entry.getValue().toArray()));
		}

		final DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(billEntityName);
		// rowcancel is true only when a change model exists for this entity, defines the rowcancel
		// property and holds a non-null true value; otherwise no cancelled rows are written back.
		final boolean rowcancel = changeModel != null && MetadataUtils.checkProperty(changeModel, "rowcancel")
				&& changeModel.get("rowcancel") != null && changeModel.getBoolean("rowcancel");

		// 批量处理并收集需要保存的源单
		List<DynamicObject> processedSrcBills = new ArrayList<>(bills.length);

		// The writable entry properties are read once from the first bill's entity type and reused
		// for every bill.
		final String[] enableEntryPropertys = ChangeModelHelper
				.getCanWritebackProperty(bills[0].getDataEntityType(), "billentry");

		for (Object pk : billPks) {
			final DynamicObject bill = billMap.get(pk);
			if (bill == null) continue;

			final String srcEntity = bill.getString("sourcebillentity");
			final Long srcId = bill.getLong("sourcebillid");

			if (srcEntity != null && srcId != null) {
				final Map<Object, DynamicObject> srcMap = srcBillMaps.get(srcEntity);
				if (srcMap != null) {
					final DynamicObject srcBill = srcMap.get(srcId);
					// A source id that did not load skips this bill, so its source is neither
					// saved nor recalculated.
					if (CommonUtils.isNull(srcBill)) {
						continue;
					}
					if (rowcancel) {
						this.processCancelEntry(enableEntryPropertys, bill, srcBill, "billentry", "billentrychangetype",
								"billentrysrcid");
					}
					// The source bill is collected even when rowcancel is false, so it is still
					// saved and its invoice plans recalculated.
					processedSrcBills.add(srcBill);
				}
			}
		}

		// 批量保存源单（按实体分组）
		if (!processedSrcBills.isEmpty()) {
			// Saving is grouped by each source bill's own entity type because saveSrcBills takes
			// one entity name per call.
			final Map<String, List<DynamicObject>> groupByEntity = processedSrcBills.stream()
					.collect(Collectors.groupingBy(obj -> obj.getDataEntityType().getName()));
			
			for (Map.Entry<String, List<DynamicObject>> entry : groupByEntity.entrySet()) {
				UpBillEnableWBSaveHelper.saveSrcBills(changeModel, entry.getKey(), 
					entry.getValue().toArray(new DynamicObject[0]));
			}
			logger.info("销售合同，批量二次定版成功，处理数量：" + processedSrcBills.size());
		}

		// 批量重算开票计划
		try {
			// Runs only after the source bills are saved, so plan recalculation reads the
			// written-back values.
			this.recalcBillingPlanBatch(processedSrcBills);
		} catch (Exception ex) {
			logger.error("销售合同开票计划批量重算失败：", ex);
		}
	}

	// 批量加载单据并按主键组装为Map
	private Map<Object, DynamicObject> batchLoadAsMap(String entityName, Object[] pks) {
		// Results are keyed by each loaded object's pk; a pk that finds no record is simply absent
		// from the map, which callers treat as a skip.
		DynamicObject[] loaded = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityName));
		Map<Object, DynamicObject> map = new HashMap<>(loaded.length);
		for (DynamicObject obj : loaded) {
			map.put(obj.getPkValue(), obj);
		}
		return map;
	}

	/**
	 * 处理作废的分录行
	 */
	private void processCancelEntry(String[] enableEntryPropertys, DynamicObject xBill, DynamicObject srcBill,
			String entryEntityName, String changeTypeField, String srcIdField) {

		final DynamicObjectCollection srcBillEntry = srcBill.getDynamicObjectCollection(entryEntityName);
		final DynamicObjectCollection xBillEntry = xBill.getDynamicObjectCollection(entryEntityName);

		// Only rows whose change type is CANCEL are copied; for each, the first source entry row
		// whose id equals the row's srcIdField value receives every writable property. A cancelled
		// row with no match changes nothing.
		for (DynamicObject xRow : xBillEntry) {

			final String entryChangeType = xRow.getString(changeTypeField);

			if (ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {

				for (DynamicObject row : srcBillEntry) {

					if (row.getLong("id") == xRow.getLong(srcIdField)) {
						for (String entryProperty : enableEntryPropertys) {
							row.set(entryProperty, xRow.get(entryProperty));
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * 批量重算开票计划
	 */
	private void recalcBillingPlanBatch(List<DynamicObject> srcBills) {
		if (srcBills == null || srcBills.isEmpty()) {
			return;
		}

		// 预处理：校验并收集所有需要处理的源单及源单行数据
		Map<Object, DynamicObject> validSrcBillMap = new HashMap<>(16);
		Map<Long, DynamicObject> allSrcEntryMap = new HashMap<>(16);
		String srcEntityName = null;

		// A bill qualifies only if it has a type, its biztype is absent or numbered 250, and it
		// has at least one billentry row; rows of all qualifying bills share one map keyed by row
		// id.
		for (DynamicObject srcBill : srcBills) {
			DynamicObject type = srcBill.getDynamicObject("type");
			if (type == null) {
				continue;
			}
			DynamicObject bizType = type.getDynamicObject("biztype");
			if (bizType != null && !"250".equals(bizType.getString("number"))) {
				continue;
			}

			DynamicObjectCollection srcEntry = srcBill.getDynamicObjectCollection("billentry");
			if (srcEntry == null || srcEntry.isEmpty()) {
				continue;
			}

			validSrcBillMap.put(srcBill.getPkValue(), srcBill);
			// Taken from the first qualifying bill, this is the only entity name used in the plan
			// filter below.
			if (srcEntityName == null) {
				srcEntityName = srcBill.getDataEntityType().getName();
			}

			// 收集源单行
			for (DynamicObject row : srcEntry) {
				allSrcEntryMap.put(row.getLong("id"), row);
			}
		}

		if (validSrcBillMap.isEmpty()) {
			logger.info("无有效源单需要重算开票计划。");
			return;
		}

		// 批量加载开票计划
		Object[] srcBillPks = validSrcBillMap.keySet().toArray();
		// One query fetches every plan whose business bill id is in the set and whose business
		// entity matches, so the loop below never queries.
		QFilter qf = new QFilter(PLAN_BIZ_BILL_ID, "in", srcBillPks);
		qf.and(new QFilter(PLAN_BIZ_BILL_ENTITY, "=", srcEntityName));

		// 明确指定字段，包含project属性
		String selectFields = "id," + PLAN_BIZ_BILL_ID + "," + PLAN_BIZ_ENTRY_ID + ","
				+ "currency,"
				+ "amount,taxamount,amountandtax," + BILLING_PLAN_ENTRY + ".id,"
				+ BILLING_PLAN_ENTRY + ".invoicerate," + BILLING_PLAN_ENTRY + "." + PLAN_ROW_INVOICE_AMOUNT + ","
				+ BILLING_PLAN_ENTRY + ".wbs," + BILLING_PLAN_ENTRY + ".project";

		DynamicObject[] plans = BusinessDataServiceHelper.load(BILLING_PLAN_ENTITY, selectFields, new QFilter[] { qf });

		if (plans == null || plans.length == 0) {
			logger.info("未找到关联开票计划，跳过重算。");
			return;
		}

		// 循环执行核心逻辑（循环内不查询）
		List<DynamicObject> toSave = new ArrayList<>(plans.length);
		List<DynamicObject> toDelete = new ArrayList<>(plans.length);

		for (DynamicObject plan : plans) {
			// A plan is deleted when its source row is absent from the qualifying bills, its
			// billingplantype is not A, or its shipmentinvoice is A; a deleted plan is never also
			// saved.
			Long sEntryId = plan.getLong(PLAN_BIZ_ENTRY_ID);
			DynamicObject srcRow = allSrcEntryMap.get(sEntryId);

			// 源单行不存在、非按计划开票或按发货开票时，删除开票计划
			if (srcRow == null) {
				toDelete.add(plan);
				continue;
			}
			if (!"A".equals(srcRow.getString("billingplantype"))) {
				toDelete.add(plan);
				continue;
			}
			if ("A".equals(srcRow.getString("shipmentinvoice"))) {
				toDelete.add(plan);
				continue;
			}

			boolean planChanged = false; // 标记某行字段是否变化

			// 获取开票计划明细行
			final DynamicObjectCollection planRows = plan.getDynamicObjectCollection(BILLING_PLAN_ENTRY);
			// A plan without detail rows is skipped before any sync, so it is neither updated nor
			// saved.
			if (planRows == null || planRows.isEmpty()) {
				continue;
			}

			// 获取来源单的WBS来源（来源为 pmts_demand_list 时不处理WBS、项目字段的变更）
			final String wbsSrcEntity = srcRow.getString("bizwbssrcenitiy");
			// Project and WBS are synced for every row unless the source row's bizwbssrcenitiy is
			// pmts_demand_list.
			if (!"pmts_demand_list".equals(wbsSrcEntity)) {
				final DynamicObject srcProject = srcRow.getDynamicObject("project"); // 新项目（来自源单）
				final DynamicObject srcWbs = srcRow.getDynamicObject("wbs"); // 新WBS（来自源单）

				// 遍历开票计划所有明细行
				for (DynamicObject pr : planRows) {
					final DynamicObject prWbs = pr.getDynamicObject("wbs"); // 旧WBS（来自开票计划行）
					final DynamicObject prProject = pr.getDynamicObject("project"); // 旧项目（来自开票计划行）

					// 判断：开票计划行的项目和WBS是否和销售合同行不一致
					boolean projectChanged = !isSamePk(prProject, srcProject);
					boolean wbsChanged = !isSamePk(prWbs, srcWbs);

					// 如果有任何一个字段变化（项目 或 WBS）
					if (projectChanged || wbsChanged) {
						// When either project or WBS differs by pk, both are replaced together
						// from the source row.
						planChanged = true;
						// 将开票计划的WBS和项目更新为源单行的值
						pr.set("wbs", srcRow.getDynamicObject("wbs"));
						pr.set("project", srcRow.getDynamicObject("project"));
					}
				}
			}

			// 税额同步
			final BigDecimal srcTaxAmount = srcRow.getBigDecimal("taxamount");
			final BigDecimal planTaxAmount = plan.getBigDecimal("taxamount");
			// Header amounts change only when both values are non-null and differ by compareTo,
			// which ignores scale: 10.0 and 10.00 count as equal, and a null on either side leaves
			// the field unchanged.
			if (srcTaxAmount != null && planTaxAmount != null
					&& srcTaxAmount.compareTo(planTaxAmount) != 0) {
				planChanged = true;
				plan.set("taxamount", srcTaxAmount);
			}

			// 金额同步
			final BigDecimal srcAmount = srcRow.getBigDecimal("amount");
			final BigDecimal planAmount = plan.getBigDecimal("amount");
			if (srcAmount != null && planAmount != null
					&& srcAmount.compareTo(planAmount) != 0) {
				planChanged = true;
				plan.set("amount", srcAmount);
			}

			final BigDecimal srcAmt = srcRow.getBigDecimal(F_AMOUNT_AND_TAX);
			final BigDecimal planAmt = plan.getBigDecimal(F_AMOUNT_AND_TAX);
			if (srcAmt != null && planAmt != null
					&& srcAmt.compareTo(planAmt) != 0) {

				// A changed price-and-tax total recomputes every row's invoice amount, rounded to
				// the currency's amtprecision.
				planChanged = true;
				plan.set(F_AMOUNT_AND_TAX, srcAmt);

				DynamicObject currency = plan.getDynamicObject("currency");
				int amtPrecision = currency.getInt("amtprecision");
				int rowCount = planRows.size();
				{
					// 准备累加容器：用来记录前 N-1 行已经分配掉的金额总和
					BigDecimal allocated = BigDecimal.ZERO;

					// 开始遍历计算当前行的开票金额
					for (int i = 0; i < rowCount; i++) {
						// For a total of 10.00, precision 2 and three rows at 33.33 each, the
						// first two rows get 10 × 0.3333 = 3.333, rounded to 3.33, allocated
						// becomes 6.66, and the last row gets 10.00 − 6.66 = 3.34, whatever its
						// own rate is.
						DynamicObject pr = planRows.get(i);

						BigDecimal rowAmt; // 定义存放当前行分配金额的变量

						// 【判断是否为最后一行】
						if (i == rowCount - 1) {
							// 【特殊逻辑：尾差处理】
							// 如果是最后一行，直接使用“总金额 - 前 N-1 行已分配的总和”
							// 这样可以保证所有行加起来绝对等于总金额，抹平尾差

							// 使用币别的金额精度控制结果精度
							rowAmt = srcAmt
									.subtract(allocated)
									.setScale(amtPrecision, RoundingMode.HALF_UP); // 四舍五入

						} else {
							// 【常规逻辑：按比例计算】
							// 获取当前行的开票比例 (例如 35%)
							BigDecimal currentRowRate = pr.getBigDecimal("invoicerate");

							// 公式：总金额 * (比例 / 100)
							// divide 时使用临时精度 10，防止除不尽
							rowAmt = srcAmt
									.multiply(currentRowRate.divide(new BigDecimal(100), 10, RoundingMode.HALF_UP))
									// 使用币别的金额精度控制最终结果精度
									.setScale(amtPrecision, RoundingMode.HALF_UP);

							// 【关键：累加】
							// 必须把这一行算好的钱加到总数里，供最后一行计算尾差使用
							allocated = allocated.add(rowAmt);
						}

						// 赋值给当前行的“开票金额”字段
						pr.set(PLAN_ROW_INVOICE_AMOUNT, rowAmt);
					}
				}
			}

			// Plans with no detected change are left out of the save.
			if (planChanged) {
				toSave.add(plan);
			}
		}

		// 批量持久化
		if (!toSave.isEmpty()) {
			SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
			logger.info("开票计划批量重算完成，更新单据数：" + toSave.size());
		} else {
			logger.info("所有开票计划与源单价税合计、WBS、项目一致，无需更新。");
		}

		// 批量删除
		if (!toDelete.isEmpty()) {
			// All plans came from one load of msbd_invoiceplan, so the first plan's entity type
			// serves for the whole delete.
			DeleteServiceHelper.delete(toDelete.get(0).getDataEntityType(), toDelete.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 安全比较两个对象的主键
	 */
	private boolean isSamePk(DynamicObject planValue, DynamicObject srcValue) {
		// Two nulls, or two objects without a pk, count as the same; a null against a pk counts as
		// different; otherwise pks compare with equals, so a Long 1 and an Integer 1 differ.
		Object pkA = planValue == null ? null : planValue.getPkValue();
		Object pkB = srcValue == null ? null : srcValue.getPkValue();
		if (pkA == null) {
			return pkB == null;
		}
		return pkA.equals(pkB);
	}

}
