/*
 * Business-validation step for purchase contract change bills. Before the transaction it stores
 * each source contract's summed prepayment amount in the operation option. After the transaction,
 * for the bizvalid operation only, it reloads every change bill and copies write-back values of
 * cancelled rows onto the source rows when row cancel is on. It then saves each source through the
 * change-model helper. Finally it recomputes the sums with the same filters and sends the ids of
 * changed source contracts, except those allowing overpayment, to the PrePayAmountChangeEvent
 * subscription.
 */
package kd.scmc.conm.opplugin.contract;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.UpBillEnableWBSaveHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.conm.business.helper.XContractHelper;
import kd.scmc.conm.enums.ChangeTypeEnum;

public class XPurContractBizValidOp extends AbstractOperationServicePlugIn {


  /**
   * Operation key that gates both the source write-back and the prepayment change event.
   */
  private static final String BIZVALID = "bizvalid";

  /**
   * sourcebillentity and sourcebillid locate the source contract, while billentrychangetype and
   * billentrysrcid drive the cancelled-row matching after the transaction.
   */
  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    e.getFieldKeys().add("sourcebillentity");
    e.getFieldKeys().add("totalallamount");
    e.getFieldKeys().add("billentrychangetype");// 表体变更类型
    e.getFieldKeys().add("sourcebillid");// 源单id
    e.getFieldKeys().add("billentrysrcid");// 表体的源行号id

  }

  private static final Log logger = LogFactory.getLog(XPurContractBizValidOp.class);

  /**
   * Runs before the write-back, so the stored amounts are the source sums as they stood before
   * this operation. The snapshot is taken whatever the operation key is.
   */
  @Override
  public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
    super.beforeExecuteOperationTransaction(e);
    final DynamicObject[] bills = e.getDataEntities();

    final Set<Long> srcBillIds = new HashSet<>(10);
    // Only the first non-blank source entity name of the batch is kept, and the query runs against
    // that entity for all collected ids. A source id of 0 counts as no source.
    String srcBillEntity = null;
    for (DynamicObject bill : bills) {
      final String sourceBillEntity = bill.getString("sourcebillentity");
      Long sourceBillId = bill.getLong("sourcebillid");
      if (StringUtils.isBlank(srcBillEntity) && StringUtils.isNotBlank(sourceBillEntity)) {
        srcBillEntity = sourceBillEntity;
      }
      if (sourceBillId != null && sourceBillId != 0L) {
        srcBillIds.add(sourceBillId);
      }
    }
    // When no bill has a source, nothing is stored, and getSrcBeforeChangePrePayAmount later
    // returns an empty map.
    if (!srcBillIds.isEmpty() && StringUtils.isNotBlank(srcBillEntity)) {
      // 将源单的已付款预付金额上的值，保存到OperateOption，用于保存变量，在endOperation中使用
      Map<Long, BigDecimal> conmPrePayAmountSum = getConmPrePayAmountSum(srcBillIds, srcBillEntity);
      conmPrePayAmountSum.entrySet().forEach(entry -> {
        // Each sum is stored as a string variable keyed like 100sumprepayamount for source id 100.
        // A source with no matching payment rows gets no variable.
        getOption().setVariableValue(getBillPayMountKey(entry.getKey()), entry.getValue().toString());
      });

    }
  }


  @Override
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    super.endOperationTransaction(e);
    // 业务校验：服务端单据结束事务后事件
    if (BIZVALID.equals(e.getOperationKey()) && !CommonUtils.isNull(e.getDataEntities())) {

      // 业务校验操作回写源单
      final DynamicObject[] bills = e.getDataEntities();
      if (bills == null || bills.length == 0) {
        return;
      }
      // One change model serves the whole batch.
      DynamicObject changeModel =
          ChangeModelHelper.getChangeModel4XBill(billEntityType.getName());
      /*
       * 判断服务方式是否发生关闭行变更组行 若存在：组行关闭，组行关闭后字段的值应该回写启用项，逻辑反写
       */
      final Boolean rowCancel = XContractHelper.isRowCancel(billEntityType.getName());
      // The billentry write-back properties are resolved once for the batch, and they are the only
      // row fields copied onto source rows.
      String[] enableEntryPropertys =
          ChangeModelHelper.getCanWritebackProperty(billEntityType, "billentry");
      // Every bill of the batch is reloaded in full and written back to its own source.
      for (DynamicObject dataEntity : bills) {
        // The bill is reloaded in full because the operation's entities carry only the prepared
        // field keys, while the copy below reads every write-back property from the rows.
        DynamicObject bill =
            BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), dataEntity.getDynamicObjectType().getName());
        final String sourceBillEntity = bill.getString("sourcebillentity");
        final Long sourceBillId = bill.getLong("sourcebillid");
        // Bills without a source, or whose source does not load, are skipped and nothing is saved
        // for them.
        if (sourceBillId == null || sourceBillEntity == null) {
          continue;
        }
        final DynamicObject srcBill =
            BusinessDataServiceHelper.loadSingle(sourceBillId, sourceBillEntity);
        if (CommonUtils.isNull(srcBill)) {
          continue;
        }
        DynamicObjectCollection billEntry = srcBill.getDynamicObjectCollection("billentry");
        // With row cancel on, only rows whose change type is CANCEL are copied. Each one is
        // matched to the source row whose id equals its billentrysrcid, and the search stops at
        // the first match. Rows with other change types leave the source rows as they are.
        if (null != rowCancel && rowCancel) {
          final DynamicObjectCollection xBillEntry = bill.getDynamicObjectCollection("billentry");
          for (DynamicObject xRow : xBillEntry) {
            String entryChangeType = xRow.getString("billentrychangetype");
            if (ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
              for (DynamicObject row : billEntry) {
                if (row.getLong("id") == xRow.getLong("billentrysrcid")) {
                  for (String entryProperty : enableEntryPropertys) {
                    row.set(entryProperty, xRow.get(entryProperty));
                  }
                  break;
                }
              }
            }
          }
        }
        // 变更源单数据
        UpBillEnableWBSaveHelper.saveSrcBills(changeModel,
            srcBill.getDataEntityType().getName(), new DynamicObject[] {srcBill});
      }
    }
    // Runs after the write-back loop for every operation key; excuteEvent repeats the bizvalid
    // check itself.
    excuteEvent(e);
  }

  /**
   * 判断应收或应付预付金额是否发生变化，发生变化则触发事件
   * 
   * @param e
   */
  private void excuteEvent(EndOperationTransactionArgs e) {
    // Collects source ids and the first source entity the same way as
    // beforeExecuteOperationTransaction, so the comparison covers the set the snapshot was taken
    // for.
    if (BIZVALID.equals(e.getOperationKey()) && !CommonUtils.isNull(e.getDataEntities())) {
      HashSet<Long> srcBillIds = new HashSet<>(10);
      String srcEntity = null;
      for (DynamicObject bill : e.getDataEntities()) {
        final String sourceBillEntity = bill.getString("sourcebillentity");
        Long sourceBillId = bill.getLong("sourcebillid");
        if (StringUtils.isBlank(srcEntity) && StringUtils.isNotBlank(sourceBillEntity)) {
          srcEntity = sourceBillEntity;
        }
        if (sourceBillId != null && sourceBillId != 0L) {
          srcBillIds.add(sourceBillId);
        }
      }
      compareAndExcuteEvent(srcBillIds, srcEntity, getOption());
    }
  }

  /**
   * 比较源单预付金额是否发生变化
   * 
   * @param srcBillIds
   * @param entityNo
   * @param operateOption
   */
  private void compareAndExcuteEvent(final HashSet<Long> srcBillIds, String entityNo,
      OperateOption operateOption) {
    // No source ids means there is nothing to compare and no event is raised.
    if (srcBillIds == null || srcBillIds.isEmpty()) {
      return;
    }
    Map<Long, BigDecimal> srcBeforeChangeAmountMap = getSrcBeforeChangePrePayAmount(operateOption);
    QFilter isPrePay = new QFilter("payentry.isprepay", "=", Boolean.TRUE);
    QFilter payTime = new QFilter("payentry.pretimepoint", "in", new String[] {"A", " "});
    QFilter idFilter = new QFilter("id", "in", srcBillIds);
    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNo,
        "id,isallowoverpay,payentry.payamount as payamount", new QFilter[] {isPrePay, payTime, idFilter}, null);
    // Grouping by id and isallowoverpay gives one summed row per source contract; for example,
    // prepayment rows of 200 and 300 on contract 100 give 100 → 500. The filters match
    // getConmPrePayAmountSum, so before and after sums are comparable.
    DataSet billPayAmountSumDataSet = dataSet.groupBy(new String[] {"id", "isallowoverpay"}).sum("payamount").finish();
    Map<Long, BigDecimal> afterChangePayAmountSum = new HashMap<>(10);
    Set<Long> isallowoverpayIds = new HashSet<>(10);
    for (Row row : billPayAmountSumDataSet) {
      Long id = row.getLong("id");
      Boolean isallowoverpay = row.getBoolean("isallowoverpay");
      // A null isallowoverpay counts as not allowing overpayment.
      if (isallowoverpay != null && isallowoverpay) {
        isallowoverpayIds.add(id);
      }
      BigDecimal sumPayamount = row.getBigDecimal("payamount") == null ? BigDecimal.ZERO : row.getBigDecimal("payamount");
      afterChangePayAmountSum.put(id, sumPayamount);
    }
    billPayAmountSumDataSet.close();
    dataSet.close();
    // Contracts that allow overpayment are removed from both maps, so changes to them never raise
    // the event. If that empties both maps, the method stops.
    if (!isallowoverpayIds.isEmpty()) {
      for (Long id : isallowoverpayIds) {
        srcBeforeChangeAmountMap.remove(id);
        afterChangePayAmountSum.remove(id);
      }
      if (srcBeforeChangeAmountMap.isEmpty() && afterChangePayAmountSum.isEmpty()) {
        return;
      }
    }

    // 获取变更前和变更之后的预付金额发生变化的单据id
    Set<Long> prePayChangedSrcBillIds = new HashSet<>(10);
    // Comparing in both directions catches ids present in only one map, with the missing side read
    // as zero. For example, before {100→500} and after {100→600, 200→0} yields only 100, since 200
    // is 0 on both sides.
    prePayChangedSrcBillIds.addAll(getPrePayChanged(srcBeforeChangeAmountMap, afterChangePayAmountSum));
    prePayChangedSrcBillIds.addAll(getPrePayChanged(afterChangePayAmountSum, srcBeforeChangeAmountMap));
    if (prePayChangedSrcBillIds.isEmpty()) {
      return;
    }
    // 触发事件
    Map<String, Object> param = new HashMap<>(3);
    // entityno names the source entity, billids is the JSON array of changed source ids, and
    // entityNumber is this plugin's bill entity.
    param.put("entityno", entityNo);
    param.put("billids", SerializationUtils.toJsonString(prePayChangedSrcBillIds));
    param.put("entityNumber", billEntityType.getName());
    EventServiceHelper.triggerEventSubscribe("PrePayAmountChangeEvent", SerializationUtils.toJsonString(param));
  }

  /**
   * 比较变更前与变更后的预付金额变化单据
   * 
   * @param srcBeforeChangeAmountMap
   * @param afterChangePayAmountSum
   * @return
   */
  private HashSet<Long> getPrePayChanged(Map<Long, BigDecimal> srcBeforeChangeAmountMap,
      Map<Long, BigDecimal> afterChangePayAmountSum) {
    // Null amounts count as zero, and compareTo ignores scale, so 500 and 500.00 are equal.
    // Entries with a null id are skipped.
    HashSet<Long> result = new HashSet<>(10);
    for (Map.Entry<Long, BigDecimal> entry : srcBeforeChangeAmountMap.entrySet()) {
      Long srcBillId = entry.getKey();
      BigDecimal srcBeforeAmount = entry.getValue() == null ? BigDecimal.ZERO : entry.getValue();
      if (srcBillId == null) {
        continue;
      }
      BigDecimal afterAmount =
          afterChangePayAmountSum.get(srcBillId) == null ? BigDecimal.ZERO : afterChangePayAmountSum.get(srcBillId);
      if (srcBeforeAmount.compareTo(afterAmount) != 0) {
        result.add(srcBillId);
      }
    }
    return result;
  }

  /**
   * 获取源单变更之前的预付金额，变更前的值保存在option中
   * 
   * @param operateOption
   * @return
   */
  private Map<Long, BigDecimal> getSrcBeforeChangePrePayAmount(OperateOption operateOption) {
    Map<String, String> variables = operateOption.getVariables();
    Map<Long, BigDecimal> srcBillIdAndAmount = new HashMap<>(10);
    // An option with no variables yields an empty map, so every recomputed sum is then compared
    // against zero.
    if (variables == null || variables.isEmpty()) {
      return srcBillIdAndAmount;
    }
    for (Map.Entry<String, String> entry : variables.entrySet()) {
      String key = entry.getKey();
      if (key == null || key.indexOf("sumprepayamount") == -1) {
        continue;
      }
      // Any key containing sumprepayamount is cut at that marker, so 100sumprepayamount becomes id
      // 100 with its stored amount parsed as a BigDecimal.
      srcBillIdAndAmount.put(Long.parseLong(key.substring(0, key.indexOf("sumprepayamount"))),
          new BigDecimal(entry.getValue()));
    }
    return srcBillIdAndAmount;
  }

  /**
   * Snapshot query: it sums payentry.payamount per source id over prepayment rows with the listed
   * time-point values, storing a null sum as zero. Both DataSets are closed after reading.
   */
  private Map<Long, BigDecimal> getConmPrePayAmountSum(Set<Long> billids, String srcEntity) {
    QFilter isPrePay = new QFilter("payentry.isprepay", "=", Boolean.TRUE);
    QFilter payTime = new QFilter("payentry.pretimepoint", "in", new String[] {"A", " "});
    QFilter idFilter = new QFilter("id", "in", billids);
    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), srcEntity,
        "id,payentry.payamount as payamount", new QFilter[] {isPrePay, payTime, idFilter}, null);
    DataSet billPayAmountSumDataSet = dataSet.groupBy(new String[] {"id"}).sum("payamount").finish();
    Map<Long, BigDecimal> result = new HashMap<>(10);
    for (Row row : billPayAmountSumDataSet) {
      Long id = row.getLong("id");
      BigDecimal sumPayamount = row.getBigDecimal("payamount") == null ? BigDecimal.ZERO : row.getBigDecimal("payamount");
      result.put(id, sumPayamount);
    }
    billPayAmountSumDataSet.close();
    dataSet.close();
    return result;
  }

  /**
   * Builds the option key that getSrcBeforeChangePrePayAmount parses back by cutting at the
   * sumprepayamount suffix.
   */
  private static String getBillPayMountKey(Long billId) {
    return billId + "sumprepayamount";
  }

}
