/*
 * Submit-time service plugin for contracts when they are not being changed. It lists the party,
 * scope, frame and configured-code fields to load and registers four validators. Inside the
 * operation transaction it fills empty receiving, settlement and paying customers from the bill's
 * customer. When the receiving customer was empty, it also fills the receiving contact and address
 * from that customer.
 */
package kd.scmc.conm.opplugin.contract;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mpscmm.msbd.opvalidate.validator.ConfiguredCodeValidator;
import kd.scmc.conm.business.helper.CustomerHelper;
import kd.scmc.conm.validation.contract.ContractSubmitValidator;
import kd.scmc.conm.validation.contract.SalContractBlockedValidator;
import kd.scmc.conm.validation.tpl.ContractSuitOrgValidator;

/**
 * <p>
 * 合同提交服务插件（非变更时）
 * </p>
 *
 *
 */
public class SmContractSubmitOp extends AbstractOperationServicePlugIn {

  /**
   * Keys listed here decide which properties are loaded onto the submitted bills.
   * beginOperationTransaction reads customer, reccustomer, settlecustomer and payingcustomer and
   * writes reclinkman and receiveaddress, so those keys must stay in this list.
   */
  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    e.getFieldKeys().add("billno");
    e.getFieldKeys().add("customer");
    e.getFieldKeys().add("reccustomer");
    e.getFieldKeys().add("reclinkman");
    e.getFieldKeys().add("receiveaddress");
    e.getFieldKeys().add("settlecustomer");
    e.getFieldKeys().add("payingcustomer");

    e.getFieldKeys().add("suitscope");
    e.getFieldKeys().add("suitorg");
    e.getFieldKeys().add("biztimebegin");
    e.getFieldKeys().add("biztimeend");
    e.getFieldKeys().add("framename");
    e.getFieldKeys().add("framenum");
    e.getFieldKeys().add("frameversion");
    e.getFieldKeys().add("isrenew");

    e.getFieldKeys().add("material");
    e.getFieldKeys().add("configuredcode");
    
    e.getFieldKeys().add("suitentrychangetype");
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    e.addValidator(new SalContractBlockedValidator());
    e.addValidator(new ContractSuitOrgValidator());
    e.addValidator(new ContractSubmitValidator());
    
    // The configured-code validator gets a one-entry settings map that switches its
    // ischeckmustinput check off; the map is sized 1 for that single entry.
    Map<String, Object> ccValidation = new HashMap<String, Object>(1);
    ccValidation.put("ischeckmustinput", Boolean.FALSE);
    ConfiguredCodeValidator ccValidator = new ConfiguredCodeValidator();
    ccValidator.setValidation(ccValidation);
    e.addValidator(ccValidator);
    
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);
    /*
     * 提交合同时，如果收货客户，结算客户，付款客户为空，则收货客户取客户，结算客户取客户，付款客户取客户
     * 如果收货客户为空，则根据客户取默认的客户联系人和默认的收货地址
     */
    final DynamicObject[] bills = e.getDataEntities();
    // The three parties are read before anything is set, and each null one falls back to customer
    // on its own. For example, a bill with only settlecustomer filled gets customer as both
    // reccustomer and payingcustomer.
    for (final DynamicObject bill : bills) {
      final DynamicObject customer = bill.getDynamicObject("customer");
      final DynamicObject recCustomer = bill.getDynamicObject("reccustomer");
      final DynamicObject settleCustomer =
          bill.getDynamicObject("settlecustomer");
      final DynamicObject payingCustomer =
          bill.getDynamicObject("payingcustomer");
      // Contact and address are derived from customer only when the receiving customer was empty,
      // so a bill that names its own receiving customer keeps its existing reclinkman and
      // receiveaddress.
      if (recCustomer == null) {
        bill.set("reccustomer", customer);
        final DynamicObject linkman =
            CustomerHelper.getLinkmanObject(customer);
        bill.set("reclinkman", linkman);
        String address =
            CustomerHelper.getAddress(customer);
        bill.set("receiveaddress", address);
      }
      if (settleCustomer == null) {
        bill.set("settlecustomer", customer);
      }
      if (payingCustomer == null) {
        bill.set("payingcustomer", customer);
      }
    }
  }

}
