/*
 * Backfills the source-document fields of purchase order entries that came from purchase contracts
 * but carry no source data. Before the operation's transaction it collects order entry ids whose
 * source fields are blank or zero and splits them into batches. For each batch it asks the BOTP
 * tracker for each entry's upstream row and keeps only links to purchase contract entries. It then
 * reads contract bill numbers and entry sequences, fills in the loaded orders and saves them.
 */
package kd.scmc.conm.opplugin.dataupdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 合同补写采购订单行上源单数据的操作插件
 */
public class Cont2PurOrderSrcDataUpdateOP extends AbstractOperationServicePlugIn {

    /**
     * Batch limit for the tracker lookup, the contract query and the order load.
     */
    private static final int BATCHSIZE = 100000;

    /**
     * The args e are never read, so the selection does not depend on which orders triggered the
     * operation.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        // 查询订单源单为空的数据
        QFilter filter1 = new QFilter("billentry.srcbillentity", "=", " ");
        // Text fields are compared with a single space and numeric fields with zero; the five
        // filters go to the query together.
        QFilter filter2 = new QFilter("billentry.srcbillid", "=", 0);
        QFilter filter3 = new QFilter("billentry.srcbillnumber", "=", " ");
        QFilter filter4 = new QFilter("billentry.srcbillentryid", "=", 0);
        QFilter filter5 = new QFilter("billentry.srcbillentryseq", "=", 0);
        QFilter[] qFilters = {filter1, filter2, filter3, filter4, filter5};

        List<Long> entryIds = new ArrayList<>();

        // Only the entry id column is fetched, one row per matching entry.
        DataSet orderDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "pm_purorderbill", "billentry.id", qFilters, null);

        try (orderDataSet){

            for (Row row : orderDataSet) {
                Long entryid = row.getLong("billentry.id");
                entryIds.add(entryid);
            }
        }

        List<List<Long>> splitIdList = new ArrayList<>(16);
        List<Long> idsList = new ArrayList<>(16);

        // The check first fires at i = 100000, after 100001 ids were added. So 250000 ids give
        // batches of 100001, 100000 and 49999.
        for(int i = 0; i < entryIds.size(); ++i) {
            idsList.add(entryIds.get(i));
            if (i % BATCHSIZE == 0 && i != 0) {
                splitIdList.add(idsList);
                idsList = new ArrayList<>(16);
            }
        }

        // Keeps the remainder batch; with no matching entries nothing is added and the loop below
        // does nothing.
        if (!idsList.isEmpty()) {
            splitIdList.add(idsList);
        }

        for (List<Long> idList : splitIdList) {

            //根据id查询源单
            List<BFRow> bfRows = BFTrackerServiceHelper.loadSourceRowIds("pm_purorderbill", "billentry", idList.toArray(new Long[idList.size()]));

            // This table id tells contract links apart from links to other source types in the
            // tracker rows.
            TableDefine purContractTableDef = ConvertMetaServiceHelper.loadTableDefine("conm_purcontract", "billentry");
            Long purContractTableId = purContractTableDef.getTableId();

            // 订单单据Id 采购合同单据Id
            Map<Object, Object> conm2PurOrderIdBillId = new HashMap<>();

            // 订单分录id 合同单据Id
            Map<Object, Object> conm2PurOrderEntryIdBillId = new HashMap<>();

            // 订单分录id 采购合同分录id
            Map<Object, Object> conm2PurOrderIdEntryId = new HashMap<>();

            // Each BFRow pairs a target order entry (getId) with its source row (getSId).
            for (BFRow bfRow : bfRows) {
                Long billId = bfRow.getId().getBillId();
                Long entryId = bfRow.getId().getEntryId();
                Long sBillId = bfRow.getSId().getBillId();
                Long sEntryId = bfRow.getSId().getEntryId();
                Long sTableId = bfRow.getSId().getTableId();

                //获取采购合同的源单
                if (sTableId.equals(purContractTableId)) {
                    // The order map gives the orders to load. Each entry keeps the contract of its
                    // own link, so an order linked to several contracts fills every entry right.
                    conm2PurOrderIdBillId.put(billId, sBillId);
                    conm2PurOrderEntryIdBillId.put(entryId, sBillId);
                    conm2PurOrderIdEntryId.put(entryId, sEntryId);
                }
            }
            // ids are the order bills to load; conmIds repeats a contract id once for each linked
            // entry.
            Long[] ids = conm2PurOrderIdBillId.keySet().toArray(new Long[conm2PurOrderIdBillId.size()]);
            Long[] conmIds = conm2PurOrderEntryIdBillId.values().toArray(new Long[conm2PurOrderEntryIdBillId.size()]);

            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "conm_purcontract", "id, billentry, billno, billentry.seq",
                    new QFilter("id", "in", conmIds).toArray(), null);

            //采购合同行的顺序号  key:分录id  value:行号
            Map<Object, Object> conm2PurOrderIdEntrySeq = new HashMap<>();
            //采购合同分录的单据编号  key:单据id  value:单据编号
            Map<Object, Object> conm2PurOrderIdEntryNo = new HashMap<>();

            // Example: order entries 11 and 12 linked to contract 5 entries 51 and 52 give the
            // number map {5: billno} and the sequence map {51: 1, 52: 2}. Each contract row is
            // matched by scanning every collected value, so the work grows with rows times links.
            for (Row bill : dataSet.copy()) {
                Object billno = bill.get("billno");
                Object billId = bill.get("id");
                Object seq = bill.get("billentry.seq");
                Object billentry = bill.get("billentry");
                for (Object purbillId : conm2PurOrderEntryIdBillId.values()) {
                    if (billId.equals(purbillId)) {
                        conm2PurOrderIdEntryNo.put(billId, billno);
                    }
                }
                for (Object billEntryId : conm2PurOrderIdEntryId.values()) {
                    if (billentry.equals(billEntryId)) {
                        conm2PurOrderIdEntrySeq.put(billentry, seq);
                    }
                }
            }
            dataSet.close();
            // Only the entry collection and the five source fields are loaded, so the update
            // writes just these.
            DynamicObject[] purOrderBills = BusinessDataServiceHelper.load("pm_purorderbill", "billentry, billentry.srcbillid, billentry.srcbillentity, billentry.srcbillnumber, billentry.srcbillentryid, billentry.srcbillentryseq", new QFilter("id", "in", ids).toArray(), null);

            for (DynamicObject purOrderBill : purOrderBills) {

                DynamicObjectCollection billEntrys = purOrderBill.getDynamicObjectCollection("billentry");
                for (DynamicObject billEntry : billEntrys) {
                    // Entries of a loaded order that have no contract link keep their values.
                    if (conm2PurOrderIdEntryId.containsKey(billEntry.getPkValue())) {
                        billEntry.set("srcbillid", conm2PurOrderEntryIdBillId.get(billEntry.getPkValue()));
                        billEntry.set("srcbillentity", "conm_purcontract");
                        billEntry.set("srcbillentryid", conm2PurOrderIdEntryId.get(billEntry.getPkValue()));
                        // Order entry id leads to the contract id, then to its bill number; a
                        // missing key yields null.
                        billEntry.set("srcbillnumber", conm2PurOrderIdEntryNo.get(conm2PurOrderEntryIdBillId.get(billEntry.getPkValue())));
                        billEntry.set("srcbillentryseq", conm2PurOrderIdEntrySeq.get(conm2PurOrderIdEntryId.get(billEntry.getPkValue())));
    }
                }
            }
            // Each batch is saved before the next one is looked up.
            SaveServiceHelper.update(purOrderBills);
        }
    }
}
