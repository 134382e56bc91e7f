/*
 * Toggles the allow-overpayment flag on selected purchase contracts when the payaccordsetting
 * operation runs. Two validators run first. One rejects contracts whose flag is currently true
 * when their contract type's control is not total amount, quantity and unit price, and logs each
 * rejection. The other rejects contracts that the database shows as changing.
 * beginOperationTransaction computes the new value, stores it as a string in the operation option
 * under the result key, and saves it to the database. endOperationTransaction and
 * afterExecuteOperationTransaction read that same option value, so both do nothing unless the
 * begin step stored it; the end step publishes a change event and the after step writes per-bill
 * app logs.
 */
package kd.scmc.conm.opplugin.contract;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.mpscmm.msbd.business.helper.OperateLogHelper;
import kd.mpscmm.msbd.common.enums.ChangeStatusEnum;
import kd.scmc.conm.enums.BizValidStatusEnum;
import kd.scmc.conm.enums.ExcuteControlEnum;

/**
 * 采购合同-允许超额付款设置
 *
 */
public class PmContractPayAccordSettingOp extends AbstractOperationServicePlugIn {

    /**
     * Operation key this plug-in acts on; the begin and after steps return early for any other
     * key, and it also selects the operation display name used in the logs.
     */
    private static final String OP_KEY = "payaccordsetting";
    /**
     * Option variable name that carries the new flag value, as the string "true" or "false", from
     * beginOperationTransaction to the end and after steps.
     */
    private static final String CACHE_RESULTKEY = "payaccordsettingresult";

    /**
     * Loads the fields read by the validators, the flag update, the event filter and the logs;
     * payentry and isprepay feed the prepayment check in sendEventMsg.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isallowoverpay");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("changestatus");
        e.getFieldKeys().add("validstatus");
        e.getFieldKeys().add("payentry");
        e.getFieldKeys().add("isprepay");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 校验合同类型是否满足允许超付条件
        e.addValidator(new AbstractValidator() {
            // Flags each bill whose flag is currently true but whose contract type's excutecontrol
            // is not the amount-quantity-price value, and builds one app log per flagged bill.
            // Bills with no org or no contract type are skipped without error. For a single
            // selected bill, beginOperationTransaction flips true to false, so this blocks that
            // change for such contract types.
            @Override
            public void validate() {
                if (dataEntities == null || dataEntities.length < 1) {
                    return;
                }
                // Entity type, app id, user, time and operation name are read once from the first
                // bill and shared by every log entry built below.
                BillEntityType billEntityType = (BillEntityType)dataEntities[0].getDataEntity().getDynamicObjectType();
                String appId = billEntityType.getAppId();
                Long userId = RequestContext.get().getCurrUserId();
                String name = billEntityType.getName();
                Date now = TimeServiceHelper.now();
                String opDisPlayName = PmContractPayAccordSettingOp.this.getOpName(name, OP_KEY);
                List<AppLogInfo> logList = new ArrayList<>(10);
                for (ExtendedDataEntity extBill : dataEntities) {
                    DynamicObject bill = extBill.getDataEntity();
                    boolean isAllowOverPay = bill.getBoolean("isallowoverpay");
                    // 是否允许超付
                    if (!isAllowOverPay) {
                        continue;
                    }
                    // 采购合同的组织
                    DynamicObject org = bill.getDynamicObject("org");
                    if (org == null) {
                        continue;
                    }
                    // The org id tags the log entry built for this bill if it fails the check.
                    Long orgId = (Long)org.getPkValue();
                    // 合同的合同类型
                    DynamicObject conmType = bill.getDynamicObject("type");
                    if (conmType == null) {
                        continue;
                    }
                    // 合同类型的合同控制
                    String excutecontrol = conmType.getString("excutecontrol");
                    //  合同编号
                    String billNo = bill.getString("billno");
                    // Example: a bill with the flag true whose contract type has an excutecontrol
                    // different from ExcuteControlEnum.AMOUNT_QTY_PRICE gets the error, plus a log
                    // line that names its bill number.
                    if (!ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(excutecontrol)) {
                        addErrorMessage(extBill, ResManager.loadKDString("合同类型的合同控制不是“总金额、数量、单价”时，“允许超额付款”应为是。",
                                "PmContractPayAccordSettingOp_0", "scmc-conm-opplugin", new Object[0]));
                        String msg =
                                String.format(ResManager.loadKDString("采购合同“%1$s” 的合同类型的合同控制不是“总金额、数量、单价”时，“允许超额付款”应为是。",
                                        "PmContractPayAccordSettingOp_3", "scmc-conm-opplugin", new Object[0]), billNo);
                        logList.add(
                                OperateLogHelper.buildAppLogInfo(userId, appId, name, orgId, now, opDisPlayName, msg));
                    }
                }
                // Logs are saved in one batch, and only when at least one bill failed the check.
                if (!logList.isEmpty()) {
                    OperateLogHelper.saveAppLog(logList);
                }
            }
        });
        // 校验合同的变更状态不能为“变更中”
        e.addValidator(new AbstractValidator() {
            // Checks change status against the database, not against the loaded bill. The ids of
            // all non-null bills are queried together with a filter on the changing status, and
            // each bill whose id comes back gets an error.
            @Override
            public void validate() {
                if (dataEntities == null || dataEntities.length == 0) {
                    return;
                }
                Set<Long> ids = new HashSet<>(10);
                for (ExtendedDataEntity extendedData : dataEntities) {
                    if (extendedData == null) {
                        continue;
                    }
                    DynamicObject bill = extendedData.getDataEntity();
                    if (bill == null) {
                        continue;
                    }
                    ids.add((Long)bill.getPkValue());
                }
                String name = dataEntities[0].getDataEntity().getDynamicObjectType().getName();
                if (ids.isEmpty()) {
                    return;
                }
                DynamicObjectCollection changingConmIdCol = QueryServiceHelper.query(name, "id",
                        new QFilter[]{new QFilter("id", "in", ids),
                                new QFilter("changestatus", "=", ChangeStatusEnum.CHANGING.getValue())});
                if (changingConmIdCol == null || changingConmIdCol.isEmpty()) {
                    return;
                }
                // 变更中的合同id
                List<Long> changingConmIds = new ArrayList<>(ids.size());
                changingConmIdCol.forEach(row -> changingConmIds.add(row.getLong("id")));
                for (ExtendedDataEntity extendedData : dataEntities) {
                    if (extendedData == null) {
                        continue;
                    }
                    DynamicObject bill = extendedData.getDataEntity();
                    if (bill == null) {
                        continue;
                    }
                    // Matching relies on equality between the bill's key object and the Long ids
                    // returned by the query.
                    if (changingConmIds.contains(bill.getPkValue())) {
                        addErrorMessage(extendedData,
                                ResManager.loadKDString("请选择变更状态不等于变更中的数据。", "PmContractPayAccordSettingOp_4", "scmc-conm-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    /**
     * Computes one new value for all bills and writes it to the database inside the transaction.
     * The value is the negation of the first non-null isallowoverpay found, so a mixed selection
     * gets one shared result: bills A=false and B=true both become true. If every bill's flag is
     * null, nothing is stored or saved, and that also silences the end and after steps.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the payaccordsetting operation with at least one bill is handled.
        if (dataEntities == null || !OP_KEY.equals(operationKey) || dataEntities.length == 0) {
            return;
        }
        String name = dataEntities[0].getDynamicObjectType().getName();
        Boolean isOverPayResult = null;
        Set<Long> ids = new HashSet<>(10);
        for (DynamicObject bill : dataEntities) {
            Object pkValue = bill.getPkValue();
            ids.add((Long)pkValue);
            Object isOverPay = bill.get("isallowoverpay");
            if (isOverPayResult == null && isOverPay != null) {
                isOverPayResult = !((Boolean)isOverPay);
            }
        }
        if (isOverPayResult == null || ids.isEmpty()) {
            return;
        }
        // The value is stored before the load and save, so it stays set even when no rows load
        // below.
        this.getOption().setVariableValue(CACHE_RESULTKEY, String.valueOf(isOverPayResult));
        QFilter idFilter = new QFilter("id", "in", ids);
        // Fresh copies are loaded with only id and isallowoverpay, so the save below writes the
        // flag through these database copies rather than through the operation's bills.
        DynamicObject[] billFromDB = BusinessDataServiceHelper.load(name, "id,isallowoverpay", new QFilter[]{idFilter});
        if (billFromDB == null || billFromDB.length == 0) {
            return;
        }
        for (DynamicObject bill : billFromDB) {
            bill.set("isallowoverpay", isOverPayResult);
        }
        SaveServiceHelper.save(billFromDB);
    }

    /**
     * Runs after the transaction body. It parses the stored value and raises the change event for
     * qualifying bills. A blank value means beginOperationTransaction stored nothing, so no event
     * is sent.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String payaccordsettingresult = this.getOption().getVariableValue(CACHE_RESULTKEY);
        if (StringUtils.isBlank(payaccordsettingresult)) {
            return;
        }
        boolean isOverPayResult = Boolean.parseBoolean(payaccordsettingresult);
        sendEventMsg(e.getDataEntities(), this.getOperationResult(), isOverPayResult);
    }

    /**
     * After the transaction, writes one batch of app logs describing the change. The step runs
     * only for the operation key, a non-empty bill array and a stored value.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || !OP_KEY.equals(operationKey) || dataEntities.length == 0) {
            return;
        }
        String payaccordsettingresult = this.getOption().getVariableValue(CACHE_RESULTKEY);
        if (StringUtils.isBlank(payaccordsettingresult)) {
            return;
        }
        boolean isOverPayResult = Boolean.parseBoolean(payaccordsettingresult);
        writeOperateLog(dataEntities, this.getOperationResult(), isOverPayResult);
    }

    /**
     * Collects the ids of bills that have billstatus C, the valid status, and at least one pay
     * entry row with isprepay set. It then triggers IsAllowOverPayChangeEvent once, with a JSON
     * payload holding the entity name under two keys, the ids as a JSON array and the new flag as
     * a string. No event fires when no bill qualifies.
     */
    private void sendEventMsg(DynamicObject[] dataEntities, OperationResult operationResult, boolean isOverPayResult) {
        List<Object> needChangeIds = new ArrayList<>(4);
        // 已审核、已生效且含预付款行的合同
        for (DynamicObject bill : dataEntities) {
            String billStatus = bill.getString("billstatus");
            String validStatus = bill.getString("validstatus");
            DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("payentry");
            if (payEntrys == null || payEntrys.isEmpty() || !"C".equals(billStatus)
                    || !BizValidStatusEnum.VALID.getValue().equals(validStatus)) {
                continue;
            }
            boolean hasPrePay = false;
            for (DynamicObject payRow : payEntrys) {
                if (payRow.getBoolean("isprepay")) {
                    hasPrePay = true;
                    break;
                }
            }
            if (!hasPrePay) {
                continue;
            }
            needChangeIds.add(bill.getPkValue());
        }
        if (needChangeIds.isEmpty()) {
            return;
        }
        Map<String, Object> param = new HashMap<>(3);
        // billEntityType is the operation's entity type field from the base plug-in; its name is
        // sent as both entityno and entityNumber.
        param.put("entityno", billEntityType.getName());
        param.put("billids", SerializationUtils.toJsonString(needChangeIds));
        param.put("isallowoverpay", String.valueOf(isOverPayResult));
        param.put("entityNumber", billEntityType.getName());
        EventServiceHelper.triggerEventSubscribe("IsAllowOverPayChangeEvent", SerializationUtils.toJsonString(param));
    }

    /**
     * Builds one log entry per bill that has an org. Successful bills get a message that states
     * the direction of the change; other bills get an empty message. When the result has error or
     * validation infos, each OperateErrorInfo tied to a failed bill adds another entry with its
     * message, using org id 0 when that bill has no org. All entries are saved together at the
     * end.
     */
    private void writeOperateLog(DynamicObject[] dataEntities, OperationResult operationResult,
            boolean isOverPayResult) {
        String appId = billEntityType.getAppId();
        Long userId = RequestContext.get().getCurrUserId();
        String name = billEntityType.getName();
        Date now = TimeServiceHelper.now();
        String opDisPlayName = getOpName(name, OP_KEY);
        List<AppLogInfo> logList = new ArrayList<>(10);
        // 操作成功的ID
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        for (DynamicObject bill : dataEntities) {
            Long pkValue = (Long)bill.getPkValue();
            String billNo = bill.getString("billno");
            // 采购合同的组织
            DynamicObject org = bill.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            Long orgId = (Long)org.getPkValue();
            String msg = "";
            // Example: with isOverPayResult true, a successful bill's message reports the change
            // from no to yes; with false, it reports the change from yes to no.
            if (successPkIds != null && successPkIds.contains(pkValue)) {
                msg = isOverPayResult
                        ? String.format(ResManager.loadKDString("单据编号%1$s，允许超额付款由“否”更改为“是”。", "PmContractPayAccordSettingOp_1",
                                "scmc-conm-opplugin", new Object[0]), billNo)
                        : String.format(ResManager.loadKDString("单据编号%1$s，允许超额付款由“是”更改为“否”。", "PmContractPayAccordSettingOp_2",
                                "scmc-conm-opplugin", new Object[0]), billNo);
            }
            logList.add(OperateLogHelper.buildAppLogInfo(userId, appId, name, orgId, now, opDisPlayName, msg));
        }
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        if (errorInfos == null || errorInfos.isEmpty()) {
            OperateLogHelper.saveAppLog(logList);
            return;
        }
        // The map keeps only failed bills, so error infos for successful bills, or for keys
        // outside this batch, find no match and are skipped.
        Map<Object, DynamicObject> dataPkMap = new HashMap<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            Object pkValue = dataEntity.getPkValue();
            if (successPkIds.contains(pkValue)) {
                continue;
            }
            dataPkMap.put(pkValue, dataEntity);
        }
        for (IOperateInfo errorInfo : errorInfos) {
            // Only OperateErrorInfo entries that carry a primary key are logged; other info kinds
            // are skipped.
            if (!(errorInfo instanceof OperateErrorInfo)) {
                continue;
            }
            if (errorInfo.getPkValue() == null) {
                continue;
            }
            DynamicObject billObj = dataPkMap.get(errorInfo.getPkValue());
            if (billObj == null) {
                continue;
            }
            DynamicObject org = billObj.getDynamicObject("org");
            Long orgId = (org == null) ? Long.valueOf("0") : (Long)org.getPkValue();
            logList.add(OperateLogHelper.buildAppLogInfo(userId, appId, name, orgId, now, opDisPlayName,
                    errorInfo.getMessage()));
        }
        OperateLogHelper.saveAppLog(logList);
    }

    /**
     * Looks up the operation metadata for the entity and key and returns its name in the current
     * language, falling back to the zh_CN entry. It returns an empty string when the metadata or
     * the name map is missing.
     */
    private String getOpName(String entityName, String operationKey) {
        String operationName = "";
        Map<String, Object> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityName, operationKey);
        if (dataEntityOperate == null) {
            return operationName;
        }
        Map<String, Object> opName = (Map<String, Object>)dataEntityOperate.get("name");
        if (opName == null) {
            return operationName;
        }
        if (opName.containsKey(ResManager.getLanguage())) {
            operationName = (String)opName.get(ResManager.getLanguage());
        } else {
            operationName = (String)opName.get("zh_CN");
        }
        return operationName;
    }
}
