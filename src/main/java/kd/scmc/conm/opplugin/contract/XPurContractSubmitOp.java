/*
 * Submit plugin for purchase contract change bills. It lists the quantity, payment, scope, frame,
 * settlement, source and amount fields to load and registers four validators that check the bill
 * on submit.
 */
package kd.scmc.conm.opplugin.contract;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.conm.validation.contract.XContractSubmitValidator;
import kd.scmc.conm.validation.contract.XContractSuitOrgValidator;
import kd.scmc.conm.validation.contract.XPurContractChangePaidAmountValidator;
import kd.scmc.conm.validation.contract.XPurContractSubmitValidator;

/**
 * <p>
 * 合同提交服务插件
 * </p>
 *
 *
 */
public class XPurContractSubmitOp extends AbstractOperationServicePlugIn {

  /**
   * Keys listed here decide which properties are loaded onto the submitted bills. The payentry and
   * billentry collections are listed alongside their row fields, and the source, amount and
   * overpay keys are loaded along with the change-type keys.
   */
  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    e.getFieldKeys().add("baseqty");
    e.getFieldKeys().add("joinorderbaseqty");
    e.getFieldKeys().add("joinpayablebaseqty");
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
    e.getFieldKeys().add("entrysettleorg");

    e.getFieldKeys().add("payentry");
    e.getFieldKeys().add("billentry");
    e.getFieldKeys().add("sourcebillid");// 源单id
    e.getFieldKeys().add("sourcebillentity");// 源单名称
    e.getFieldKeys().add("billentrychangetype");// 表体变更类型
    e.getFieldKeys().add("qty");
    e.getFieldKeys().add("billentrysrcid");// 源行id
    e.getFieldKeys().add("totalallamount");// 合计含税金额
    e.getFieldKeys().add("isentrysumamt");// 按单据金额汇总
    e.getFieldKeys().add("amountandtax");// 价税合计
    e.getFieldKeys().add("payamt");// 应付金额
    e.getFieldKeys().add("isallowoverpay");// 允许超付
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    super.onAddValidators(e);
    // These validators are added after whatever the base class registers, in this order.
    e.addValidator(new XPurContractSubmitValidator());
    e.addValidator(new XContractSubmitValidator());
    e.addValidator(new XContractSuitOrgValidator());
    // 同步支付条款明细产生的数据时，拦截合同已付款比例/金额的变化
    e.addValidator(new XPurContractChangePaidAmountValidator());

  }

}
