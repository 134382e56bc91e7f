/*
 * Operation plugin for contract change bills. On "bizvalid" it loads the source contracts and
 * calls the IXContractPlugin extension point, with XContractSynContractStatusImpl as default, to
 * sync their status, saving them when results come back. After the transaction it copies signature
 * and general attachments from purchase and sales change bills to their source contracts. It also
 * reloads the line numbers of any source contract whose change bill added entry rows, regenerates
 * them, and saves.
 */
package kd.scmc.conm.opplugin.tpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.conm.business.custom.ext.bizextplugin.XContractSynContractStatusImpl;
import kd.scmc.conm.business.helper.AttachmentsHelper;
import kd.scmc.conm.business.helper.RowNumHelper;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.sdk.scmc.conm.extpoint.IXContractPlugin;

/**
 * 变更业务生效
 */
public class XBizValidOp extends AbstractOperationServicePlugIn {

    private static final String BIZVALID = "bizvalid";

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("billentrychangetype");
        e.getFieldKeys().add("lineno");
        e.getFieldKeys().add("sourcebillentity");
        e.getFieldKeys().add("billentrysrcid");
        e.getFieldKeys().add("orderbaseqty");
        e.getFieldKeys().add("baseqty");
        e.getFieldKeys().add("creator");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Does nothing unless the operation key is "bizvalid" and the data entities are not empty.
        if (BIZVALID.equals(e.getOperationKey()) && !CommonUtils.isNull(e.getDataEntities())) {
            DynamicObject[] xbills = e.getDataEntities();
            // 主表单据Id
            Set<Long> srcBillIds = new HashSet<Long>(16);
            // 单据类型
            String sourceBillEntity = null;
            // 从变更单中获取主单ID,单据类型
            for (DynamicObject xbill : xbills) {
                srcBillIds.add(xbill.getLong("sourcebillid"));
                // Each iteration overwrites this, so the last change bill's value decides the
                // entity type used to load every source bill.
                sourceBillEntity = xbill.getString("sourcebillentity");
            }
            // 根据主单ID,单据类型获取主单据
            // 执行插件servicehandle
            if (StringUtils.isNotEmpty(sourceBillEntity) && !srcBillIds.isEmpty()) {
                DynamicObject[] srcBills = BusinessDataServiceHelper.load(srcBillIds.toArray(),
                        EntityMetadataCache.getDataEntityType(sourceBillEntity));
                // If no source bills load, the status sync and save are skipped.
                if (srcBills == null || srcBills.length <= 0) {
                    return;
                }
                // Wraps the default status-sync implementation in a proxy for the named extension
                // point.
                PluginProxy<IXContractPlugin> pluginProxy =
                        PluginProxy.create(new XContractSynContractStatusImpl(), IXContractPlugin.class,
                                "SCMC_CONM_XCONTRACT_ACTIVE_SYNCSTATUS", null);
                List<Boolean> results = pluginProxy
                        .callReplaceIfPresent(plugin -> plugin.activeSynContractStatus(srcBills, xbills));
                // The save runs when at least one result is returned; the Boolean values
                // themselves are not inspected, so a false result still leads to a save.
                if (results != null && results.size() > 0) {
                    SaveServiceHelper.update(srcBills);
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        Set<Long> srcBillIds = new HashSet<Long>(16);
        String tableName = "";
        String signAttachKey = "signattachment";
        String attachmentKey = "attachmentpanel";
        for (DynamicObject entity : entities) {
            // Overwritten per entity; after the loop it holds the last entity's name, which picks
            // the source contract entity to load.
            tableName = entity.getDataEntityType().getName();
            String tarFormId = "";
            // Only purchase and sales change bills map to a target form; for any other entity no
            // attachments are copied.
            if ("conm_xpurcontract".equals(tableName)) {
                tarFormId = "conm_purcontract";
            } else if ("conm_xsalcontract".equals(tableName)){
                tarFormId = "conm_salcontract";
            }
            if (StringUtils.isNotEmpty(tarFormId)) {
                // Copies from the change bill's primary key to its source bill id, using the same
                // attachment key on both sides.
                AttachmentsHelper.copyAttachments(tableName, entity.getPkValue(),
                    signAttachKey, tarFormId,
                    entity.getLong("sourcebillid"), signAttachKey);
                AttachmentsHelper.copyAttachments(tableName, entity.getPkValue(),
                    attachmentKey, tarFormId,
                    entity.getLong("sourcebillid"), attachmentKey);
            }
            Boolean isAddNewRow = Boolean.FALSE;
            DynamicObjectCollection entry = entity.getDynamicObjectCollection("billentry");
            for (DynamicObject row : entry) {
                // One row whose change type is ADDNEW is enough to mark the bill, so the loop
                // stops at the first match.
                if (ChangeTypeEnum.ADDNEW.getValue().equals(row.getString("billentrychangetype"))) {
                    isAddNewRow = Boolean.TRUE;
                    break;
                }
            }
            if (isAddNewRow) {
                srcBillIds.add(entity.getLong("sourcebillid"));
            }
        }
        // 获取所有变更业务生效的新增分录的主单
        if (srcBillIds.size() == 0) {
            return;
        }
        if (null == tableName) {
            return;
        }
        // Only "lineno" is loaded for the affected source contracts; an unrecognised table name
        // leaves srcEntities null and skips the renumbering.
        QFilter qFilter = new QFilter("id", "in", srcBillIds);
        DynamicObject[] srcEntities = null;
        if ("conm_xpurcontract".equals(tableName)) {
            // 获取采购合同单的单据行号
            srcEntities = BusinessDataServiceHelper.load("conm_purcontract", "lineno", new QFilter[] {qFilter});
        } else if ("conm_xsalcontract".equals(tableName)) {
            // 获取销售合同单的单据行号
            srcEntities = BusinessDataServiceHelper.load("conm_salcontract", "lineno", new QFilter[] {qFilter});
        }
        if (null != srcEntities) {
            // 处理主表行号
            RowNumHelper.generateRowNum(srcEntities, Boolean.FALSE);
            // 保存主表变更
            SaveServiceHelper.update(srcEntities);
        }
    }
}
