/*
 * On submit and co-publish, checks that a contract limited to chosen organizations lists at least
 * one organization. It also checks that every listed organization has the same order-control
 * setting in the contract parameters as the header organization. For each bill it first gathers
 * the header organization and all non-deleted row organizations into one set, so that a single
 * batch lookup returns the parameters keyed by organization id as text. It then walks the rows
 * again, compares each row's boolean value with the header's and reports mismatches by 1-based row
 * position.
 */
package kd.scmc.conm.validation.tpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.conm.business.helper.AppParameterHelper;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.ContractSuitScopeEnum;

/**
 * 描述：提示订单控制参数与组织（采购组织/销售组织）一致性集合
 * 
 *
 */
public class ContractSuitOrgValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Any other operation key reaches default and adds no messages.
        switch (this.getOperateKey()) {
            case "submit":
            case "copublish":
                for (ExtendedDataEntity data : this.dataEntities) {
                    DynamicObject bill = data.getDataEntity();
                    String suitScope = bill.getString("suitscope");
                    // Only the chosen-organization scope needs the entry; bills with any other
                    // scope skip the whole check.
                    if (ContractSuitScopeEnum.CHOSENORG.getValue().equals(suitScope)) {
                        DynamicObjectCollection suitOrgEntrys = bill.getDynamicObjectCollection("suitentry");
                        // An empty entry is reported, and no parameter lookup is made for this
                        // bill.
                        if (suitOrgEntrys.isEmpty()) {
                            String msg = ResManager.loadKDString("适用组织分录不允许为空，请填写“组织编码”。", "ContractSuitOrgValidator_0", "scmc-conm-opplugin");
                            addMessage(data, msg, ErrorLevel.Error);
                        } else {
                            // The set drops duplicates, so a row repeating the header organization
                            // does not enlarge the batch request.
                            Set<Long> orgSet = new HashSet<>(8);
                            DynamicObject org = bill.getDynamicObject("org");
                            // If the header organization is unset, orgId stays 0, no reference
                            // value is found under the key "0" and the rows are not compared.
                            Long orgId = 0L;
                            if (org != null && org.getPkValue() != null) {
                                orgId = (Long) org.getPkValue();
                                orgSet.add(orgId);
                            }
                            for (DynamicObject suitOrg : suitOrgEntrys) {
                                String changeType = suitOrg.getString("suitentrychangetype");// 分录变更类型
                                // Deleted rows are left out of the lookup, in step with the
                                // comparison loop below, which skips them too.
                                if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                                    continue;
                                }
                                DynamicObject rowOrg = suitOrg.getDynamicObject("suitorg");
                                if (rowOrg != null && rowOrg.getPkValue() != null) {
                                    Long rowOrgId = (Long) rowOrg.getPkValue();
                                    orgSet.add(rowOrgId);
                                }
                            }
                            // The set is empty only when neither the header nor any kept row has
                            // an organization, and then there is nothing to compare.
                            if (orgSet == null || orgSet.size() <= 0) {
                                continue;
                            }
                            String entityName = bill.getDataEntityType().getName();
                            String paramStr = "";
                            // The two purchase entity names read the purchase order-control
                            // parameter and the two sales entity names read the sales one; the
                            // same names later pick the message text.
                            if ("conm_purcontract".equals(entityName) || "conm_xpurcontract".equals(entityName)) {
                                paramStr = "fpurorderctrl";
                            } else if ("conm_salcontract".equals(entityName) || "conm_xsalcontract".equals(entityName)) {
                                paramStr = "fsalorderctrl";
                            }
                            // One call fetches the parameter for every collected organization, and
                            // the result is keyed by the organization id as a string, which is why
                            // lookups use toString.
                            Map<String, Object> paramMap = AppParameterHelper.batchGetAppParameter("conm", "15", Arrays.asList(orgSet.toArray(new Long[] {})), paramStr);
                            // Without a value for the header organization there is nothing to
                            // compare against, so the bill passes this check.
                            if (paramMap == null || paramMap.size() <= 0 || paramMap.get(orgId.toString()) == null) {
                                continue;
                            }
                            boolean orgParam = (boolean) paramMap.get(orgId.toString());
                            // The index counts every row, including skipped deleted rows, so the
                            // reported row number matches the row's position in the entry.
                            for (int i = 0; i < suitOrgEntrys.size(); i++) {
                                String changeType = suitOrgEntrys.get(i).getString("suitentrychangetype");// 分录变更类型
                                if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                                    continue;
                                }
                                DynamicObject rowOrg = suitOrgEntrys.get(i).getDynamicObject("suitorg");
                                if (rowOrg != null && rowOrg.getPkValue() != null) {
                                    Long rowOrgId = (Long) rowOrg.getPkValue();
                                    boolean rowOrgParam = (boolean) paramMap.get(rowOrgId.toString());
                                    // Example: if the header organization's parameter is true and
                                    // the organization in the third row has false, one message is
                                    // added for row 3; equal values add nothing.
                                    if (orgParam != rowOrgParam) {
                                        if ("conm_purcontract".equals(entityName) || "conm_xpurcontract".equals(entityName)) {
                                            String msg = ResManager.loadKDString("“采购组织”与适用组织分录中的第%1$s行“组织”，“合同履行管控>采购订单”参数设置不一致，请修改。", "ContractSuitOrgValidator_1", "scmc-conm-opplugin");
                                            addMessage(data, String.format(msg, i + 1), ErrorLevel.Error);
                                        }
                                        if ("conm_salcontract".equals(entityName) || "conm_xsalcontract".equals(entityName)) {
                                            String msg = ResManager.loadKDString("适用组织分录中的第%1$s行的组织的“合同履行管控-销售订单”参数和“销售组织”的此参数设置不一致，请修改。", "ContractSuitOrgValidator_2", "scmc-conm-opplugin");
                                            addMessage(data, String.format(msg, i + 1), ErrorLevel.Error);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

}
