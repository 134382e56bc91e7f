/*
 * Submit operation plug-in for purchase contracts. It declares the fields the submit path reads,
 * registers validators in a fixed order, and inside the transaction fills blank supplier-related
 * fields from the bill's main supplier. The multi-supplier field keys are loaded for the
 * validators. The transaction step itself reads only the supplier, the provider, invoice and
 * receive suppliers and the invoice business type, and writes defaults onto the in-memory bills
 * before they are saved.
 */
package kd.scmc.conm.opplugin.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mpscmm.msbd.business.helper.InvoiceBiztypeHelper;
import kd.scmc.conm.business.helper.SupplierHelper;
import kd.scmc.conm.validation.contract.ContractSettleOrgValidator;
import kd.scmc.conm.validation.contract.ContractSubmitValidator;
import kd.scmc.conm.validation.contract.PurContractBlockedValidator;
import kd.scmc.conm.validation.contract.PurContractInvoiceBizTypeValidator;
import kd.scmc.conm.validation.contract.PurContractSouceControlValidator;
import kd.scmc.conm.validation.contract.PurContractSupplierScopeValidator;
import kd.scmc.conm.validation.contract.PurContractSupplierValidator;
import kd.scmc.conm.validation.tpl.ContractSuitOrgValidator;

/**
 * 采购合同-提交
 *
 */
public class PmContractSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("providersupplier");
        e.getFieldKeys().add("providerlinkman");
        e.getFieldKeys().add("providerphone");
        e.getFieldKeys().add("provideraddress");
        e.getFieldKeys().add("invoicesupplier");
        e.getFieldKeys().add("receivesupplier");
        e.getFieldKeys().add("mulparty2nd");
        e.getFieldKeys().add("ecostcenter");
        e.getFieldKeys().add("entryreqorg");
        e.getFieldKeys().add("invoicebiztype");
        e.getFieldKeys().add("suitscope");
        e.getFieldKeys().add("suitorg");
        e.getFieldKeys().add("biztimebegin");
        e.getFieldKeys().add("biztimeend");
        e.getFieldKeys().add("framename");
        e.getFieldKeys().add("framenum");
        e.getFieldKeys().add("frameversion");
        e.getFieldKeys().add("isrenew");
        e.getFieldKeys().add("entrysettleorg");
        e.getFieldKeys().add("type");
        /**
         * 多供应商功能相关字段
         */
        e.getFieldKeys().add("payentry");
        e.getFieldKeys().add("billentry");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("billentrychangetype");
        e.getFieldKeys().add("ssupplier");
        e.getFieldKeys().add("schangetype");
        e.getFieldKeys().add("entrysupplier");
        e.getFieldKeys().add("payentrysupplier");
        e.getFieldKeys().add("payentrychangetype");
        e.getFieldKeys().add("suitentrychangetype");
        /**
         * 多供应商功能相关字段结束
         */
    }

    /**
     * Registers exactly these eight validators, in this order; super is not called here.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PurContractBlockedValidator());
        e.addValidator(new ContractSuitOrgValidator());
        e.addValidator(new ContractSubmitValidator());
        e.addValidator(new PurContractInvoiceBizTypeValidator());
        e.addValidator(new ContractSettleOrgValidator());
        e.addValidator(new PurContractSouceControlValidator());
        e.addValidator(new PurContractSupplierValidator());
        e.addValidator(new PurContractSupplierScopeValidator());
    }

    /**
     * For each bill, any empty provider, invoice or receive supplier is copied from the main
     * supplier. A provider filled this way also gets its linkman and address from SupplierHelper.
     * Fields that are already set are left unchanged. When the main supplier is null, the empty
     * supplier fields are set to null.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            DynamicObject supplier = bill.getDynamicObject("supplier");
            // 提供方供应商
            DynamicObject providerSupplier = bill.getDynamicObject("providersupplier");
            // 发票供应商
            DynamicObject invoiceSupplier = bill.getDynamicObject("invoicesupplier");
            // 收款供应商
            DynamicObject receiveSupplier = bill.getDynamicObject("receivesupplier");
            // 发票业务类型
            DynamicObject invoiceBizType = bill.getDynamicObject("invoicebiztype");
            if (providerSupplier == null) {
                bill.set("providersupplier", supplier);
                // 联系人
                bill.set("providerlinkman", SupplierHelper.getLinkmanObject(supplier));
                bill.set("provideraddress", SupplierHelper.getAddress(supplier));
            }
            if (invoiceSupplier == null) {
                bill.set("invoicesupplier", supplier);
            }
            if (receiveSupplier == null) {
                bill.set("receivesupplier", supplier);
            }
            // The invoice business type is looked up only when it is empty and a supplier exists.
            // The lookup uses the supplier's invoice category id, or 0L when the supplier has
            // none, together with the entity's app id. A null result leaves the field empty.
            if (invoiceBizType == null && supplier != null) {
                DynamicObject invoicecategory = supplier.getDynamicObject("invoicecategory");
                Long invoicecategoryId = 0L;
                if (invoicecategory != null) {
                    invoicecategoryId = (Long)invoicecategory.getPkValue();

                }
                // 查询发票业务类型
                invoiceBizType = InvoiceBiztypeHelper.getInvoiceBizType(invoicecategoryId, billEntityType.getAppId());
                if (invoiceBizType != null) {
                    bill.set("invoicebiztype", invoiceBizType);
                }
            }
        }
    }
}
