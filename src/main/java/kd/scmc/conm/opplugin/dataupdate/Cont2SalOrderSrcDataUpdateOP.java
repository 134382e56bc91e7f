/*
 * Fills in the source fields of sales order entries that were generated from sales contracts but
 * whose source data is empty. Entry ids with blank or zero source fields are gathered first and
 * cut into batches. Each batch goes through the BOTP tracker, and only links whose source table is
 * the sales contract entry table are kept in per-batch maps. Contract numbers and entry sequences
 * are then queried, and the linked entries are set and saved through SaveServiceHelper.update.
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
 * 合同和销售订单的源单数据补写操作插件
 */
public class Cont2SalOrderSrcDataUpdateOP extends AbstractOperationServicePlugIn {

    /**
     * Maximum number of entry ids handled together in one pass.
     */
    public static final int BATCHSIZE = 100000;

    /**
     * Nothing from e is used; the selection comes only from the query below.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Blank text is matched as a single space and blank numbers as zero.
        QFilter filter1 = new QFilter("billentry.srcbillentity", "=", " ");
        QFilter filter2 = new QFilter("billentry.srcbillid", "=", 0);
        QFilter filter3 = new QFilter("billentry.srcbillnumber", "=", " ");
        QFilter filter4 = new QFilter("billentry.srcbillentryid", "=", 0);
        QFilter filter5 = new QFilter("billentry.srcbillentryseq", "=", 0);
        QFilter[] qFilters = {filter1, filter2, filter3, filter4, filter5};

        List<Long> entryIds = new ArrayList<>(16);

        // The query returns just the entry id, one row for each order entry that passes the
        // filters.
        DataSet salOrderDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "sm_salorder", "billentry.id", qFilters, null);

        try (salOrderDataSet){
            for (Row row : salOrderDataSet) {
                Long entryid = row.getLong("billentry.id");
                entryIds.add(entryid);
            }
        }

        List<List<Long>> splitIdList = new ArrayList<>(16);
        List<Long> idsList = new ArrayList<>(16);

        // Batches close when i is a nonzero multiple of 100000. The first batch therefore holds
        // 100001 ids, for example 100001 and 5 ids for 100006 entries.
        for (int i = 0; i < entryIds.size(); i++) {
            idsList.add(entryIds.get(i));
            if (i % BATCHSIZE == 0 && i != 0) {
                splitIdList.add(idsList);
                idsList = new ArrayList<>(16);
            }
        }

        // Adds the final partial batch; an empty id list leaves splitIdList empty.
        if (!idsList.isEmpty()) {
            splitIdList.add(idsList);
        }

        for (List<Long> idList : splitIdList) {

            //根据id查询源单
            List<BFRow> bfRows = BFTrackerServiceHelper.loadSourceRowIds("sm_salorder", "billentry", idList.toArray(new Long[idList.size()]));

            // Links whose source table id differs from this one are ignored below.
            TableDefine salContractTableDef = ConvertMetaServiceHelper.loadTableDefine("conm_salcontract", "billentry");
            Long salContractTableId = salContractTableDef.getTableId();

            // 订单单据Id 合同单据Id
            Map<Object, Object> conm2SalOrderIdBillId = new HashMap<>();

            // 订单分录id 合同单据Id
            Map<Object, Object> conm2SalOrderEntryIdBillId = new HashMap<>();

            // 订单分录id 合同分录id
            Map<Object, Object> conm2SalOrderIdEntryId = new HashMap<>();

            // getId gives the sales order side of the link and getSId the source side.
            for (BFRow bfRow : bfRows) {
                Long billId = bfRow.getId().getBillId();
                Long entryId = bfRow.getId().getEntryId();
                Long sBillId = bfRow.getSId().getBillId();
                Long sEntryId = bfRow.getSId().getEntryId();
                Long sTableId = bfRow.getSId().getTableId();

                //获取合同的源单
                if (sTableId.equals(salContractTableId)) {
                    // The order map gives the orders to load. Each entry keeps the contract of its
                    // own link, so an order linked to several contracts fills every entry right.
                    conm2SalOrderIdBillId.put(billId, sBillId);
                    conm2SalOrderEntryIdBillId.put(entryId, sBillId);
                    conm2SalOrderIdEntryId.put(entryId, sEntryId);
                }
            }
            // ids holds distinct order bill ids; conmIds holds one contract id per linked entry,
            // so duplicates are possible.
            Long[] ids = conm2SalOrderIdBillId.keySet().toArray(new Long[conm2SalOrderIdBillId.size()]);
            Long[] conmIds = conm2SalOrderEntryIdBillId.values().toArray(new Long[conm2SalOrderEntryIdBillId.size()]);

            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "conm_salcontract", "id, billentry, billno, billentry.seq",
                    new QFilter("id", "in", conmIds).toArray(), null);

            //合同行的顺序号  key:分录id  value:行号
            Map<Object, Object> conm2SalOrderIdEntrySeq = new HashMap<>();
            //合同分录的单据编号  key:单据id  value:单据编号
            Map<Object, Object> conm2SalOrderIdEntryNo = new HashMap<>();
            // For contract 7 with entries 71 and 72 linked from order entries 21 and 22, the maps
            // become {7: billno} and {71: 1, 72: 2}. Each row scans all collected values to test
            // whether it is referenced.
            for (Row bill : dataSet.copy()) {
                Object billno = bill.get("billno");
                Object billId = bill.get("id");
                Object seq = bill.get("billentry.seq");
                Object billentry = bill.get("billentry");
                for (Object salbillId : conm2SalOrderEntryIdBillId.values()) {
                    if (billId.equals(salbillId)) {
                        conm2SalOrderIdEntryNo.put(billId, billno);
                    }
                }
                for (Object billEntryId : conm2SalOrderIdEntryId.values()) {
                    if (billentry.equals(billEntryId)) {
                        conm2SalOrderIdEntrySeq.put(billentry, seq);
                    }
                }
            }
            dataSet.close();
            // Loads only the entries and the five source fields of the orders that have a contract
            // link.
            DynamicObject[] salOrderBills = BusinessDataServiceHelper.load("sm_salorder", "billentry, billentry.srcbillid, billentry.srcbillentity, billentry.srcbillnumber, billentry.srcbillentryid, billentry.srcbillentryseq", new QFilter("id", "in", ids).toArray(), null);

            for (DynamicObject salOrderBill : salOrderBills) {
                DynamicObjectCollection billEntrys = salOrderBill.getDynamicObjectCollection("billentry");
                for (DynamicObject billEntry : billEntrys) {
                    // Unlinked entries of the same order are left untouched.
                    if (conm2SalOrderIdEntryId.containsKey(billEntry.getPkValue())) {
                        billEntry.set("srcbillid", conm2SalOrderEntryIdBillId.get(billEntry.getPkValue()));
                        billEntry.set("srcbillentity", "conm_salcontract");
                        billEntry.set("srcbillentryid", conm2SalOrderIdEntryId.get(billEntry.getPkValue()));
                        billEntry.set("srcbillnumber", conm2SalOrderIdEntryNo.get(conm2SalOrderEntryIdBillId.get(billEntry.getPkValue())));
                        // Sequence is reached through the contract entry id; if the contract query
                        // had no such row, null is set.
                        billEntry.set("srcbillentryseq", conm2SalOrderIdEntrySeq.get(conm2SalOrderIdEntryId.get(billEntry.getPkValue())));
                    }
                }
            }
            // Writes the updated orders of this batch before moving to the next.
            SaveServiceHelper.update(salOrderBills);
        }
    }
}
