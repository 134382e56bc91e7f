/*
 * Submit plugin for sales contract change bills. It lists the quantity, payment, scope, frame and
 * change-type fields to load and registers three validators: the sales one, the shared change-bill
 * one and the suitable-org one.
 */
package kd.scmc.conm.opplugin.contract;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.conm.validation.contract.XContractSubmitValidator;
import kd.scmc.conm.validation.contract.XContractSuitOrgValidator;
import kd.scmc.conm.validation.contract.XSalContractSubmitValidator;

/**
 * <p>
 * 合同提交服务插件
 * </p>
 *
 *
 */
public class XSalContractSubmitOp extends AbstractOperationServicePlugIn {

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    // Unlike the purchase plugin, this one loads arjoinbaseqty instead of joinpayablebaseqty. It
    // also leaves out sourcebillid, entrysettleorg, the entry collections and the amount and
    // overpay fields.
    e.getFieldKeys().add("baseqty");
    e.getFieldKeys().add("joinorderbaseqty");
    e.getFieldKeys().add("arjoinbaseqty");
    e.getFieldKeys().add("orderbaseqty");
    e.getFieldKeys().add("entrychangetype");
    e.getFieldKeys().add("payamount");
    e.getFieldKeys().add("joinpayamount");
    e.getFieldKeys().add("payentrychangetype");
    e.getFieldKeys().add("conmprop");
    e.getFieldKeys().add("type");// 服务方式
    e.getFieldKeys().add("excutecontrol");
    e.getFieldKeys().add("suitscope");
    e.getFieldKeys().add("suitorg");
    e.getFieldKeys().add("suitentrychangetype");
    e.getFieldKeys().add("framename");
    e.getFieldKeys().add("framenum");
    e.getFieldKeys().add("frameversion");
    e.getFieldKeys().add("isrenew");
    e.getFieldKeys().add("qty");
    e.getFieldKeys().add("billentrychangetype");// 服务方式变更类型
    e.getFieldKeys().add("billentrysrcid");// 源行id
    e.getFieldKeys().add("sourcebillentity");// 源单名称
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    super.onAddValidators(e);
    // There is no paid-amount validator here, unlike in the purchase plugin.
    e.addValidator(new XSalContractSubmitValidator());
    e.addValidator(new XContractSubmitValidator());
    e.addValidator(new XContractSuitOrgValidator());
  }

}
