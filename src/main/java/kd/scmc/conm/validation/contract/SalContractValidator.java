/*
 * Checks each sales contract in a batch against two switches read from the validation's custom
 * parameter string. With the operator switch on, the bill's operator must be a valid member of the
 * bill's operator group when the organization has group isolation enabled, or must belong to some
 * sales group of that organization otherwise. With the material switch on, each entry's material
 * is checked for a service attribute that matches the contract's business type and, for two bill
 * statuses, for a configured code. preparePropertys adds the fields these checks read, and
 * getCacheDynamicObject reloads incomplete materials through a map kept on the instance.
 */
package kd.scmc.conm.validation.contract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.OperatorGrpTypeEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MetadataUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;
import kd.scmc.conm.business.helper.AppParameterHelper;
import kd.scmc.conm.business.helper.OperatorGroupHelper;

/**
 * description: 销售合同校验规则
 *
 */
public class SalContractValidator extends AbstractValidator {

	/**
	 * Key looked up in the custom parameter string; only the value "true", in any letter case,
	 * turns on the material checks.
	 */
	public static String PARA_ISCHECKMATERIAL = "ischeckmaterial";
	/**
	 * Key looked up in the custom parameter string; only the value "true", in any letter case,
	 * turns on the operator checks.
	 */
	public static String PARA_ISCHECKOPERATOR = "ischeckoperator";

	/**
	 * Starts from the parent's set and adds the header and entry fields that validate reads; when
	 * CommonUtils.isNull reports the parent's set as null, a new set is used instead.
	 */
	@Override
	public Set<String> preparePropertys() {
		Set<String> preparePropertys = super.preparePropertys();
		if (CommonUtils.isNull(preparePropertys)) {
			preparePropertys = new HashSet<String>();
		}
		preparePropertys.add("org");
		preparePropertys.add("type");
		preparePropertys.add("operator");
		preparePropertys.add("operatorgroup");
		preparePropertys.add("material");
		preparePropertys.add("productline");
		preparePropertys.add("configuredcode");
		preparePropertys.add("deliverydate");
		return preparePropertys;
	}

	/**
	 * Materials loaded by getCacheDynamicObject, keyed by "material_" plus the primary key; the
	 * map lives as long as the validator instance and is shared by every bill it checks.
	 */
	private Map<String, Object> tempCache = new HashMap<String, Object>();

	/**
	 * Returns at once for an empty batch; a bill with no organization or no contract type gets no
	 * message and skips every check.
	 */
	@Override
	public void validate() {
		if (getDataEntities() == null || getDataEntities().length == 0) {
			return;
		}
		// Read once per batch; both switches below are parsed out of this one string for every
		// bill.
		String customparameterstr = (String) this.getValidation().get("customparameter");
		for (ExtendedDataEntity extendData : dataEntities) {
			DynamicObject bill = extendData.getDataEntity();
			DynamicObject org = bill.getDynamicObject("org");
			if (org == null) {
				continue;
			}
			DynamicObject contType = bill.getDynamicObject("type");
			if (contType == null) {
				continue;
			}
			// 校验销售员
			if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameterstr, PARA_ISCHECKOPERATOR))) {
				DynamicObject operator = bill.getDynamicObject("operator");
				if (operator != null) {
					DynamicObject operatorUser = operator.getDynamicObject("operatorid");
					// 判断是否启用销售组隔离
					Object operatorGroupIsolate = AppParameterHelper.getAppParameterByFormId("conm_salcontract", (Long) org.getPkValue(), "foperatorgroupisolate");
					// 启用了隔离设置，则销售员必须是合同销售组内有效的销售员
					if (operatorGroupIsolate instanceof Boolean && (Boolean) operatorGroupIsolate) {
						DynamicObject operatorGroup = bill.getDynamicObject("operatorgroup");
						// Without an operator group on the bill, no operator check runs while
						// isolation is on.
						if (operatorGroup != null) {
							DynamicObjectCollection operatorEntrys = operatorGroup
									.getDynamicObjectCollection("entryentity");
							// Collects the primary keys of group entries that are not flagged
							// invalid and have an operator; a null operatorid on the bill then
							// raises no message.
							List<Object> operators = new ArrayList<Object>(operatorEntrys.size());
							DynamicObject entryOperator = null;
							for (DynamicObject entry : operatorEntrys) {
								entryOperator = (DynamicObject) entry.get("operator");
								if (!entry.getBoolean("invalid") && entryOperator != null) {
									operators.add(entryOperator.getPkValue());
								}
							}
							if (operatorUser != null && !operators.contains(operatorUser.getPkValue())) {
								this.addMessage(extendData, String.format(ResManager.loadKDString("“%1$s”不是当前登录用户所在的销售组内有效的销售员。", "SalContractValidator_0", "scmc-conm-opplugin"), operator.getString("operatornumber")), ErrorLevel.Error);
							}
						}
					}
					// 未启用隔离设置
					else {
						// Reached when the isolation parameter is not a Boolean true; the user
						// must be in at least one sales group of the organization, and an empty
						// result adds an error.
						if (operatorUser != null) {
							ArrayList<Long> operatorByOrgAndUser = OperatorGroupHelper
									.getOperatorGroupByUser((Long) org.getPkValue(), (Long) operatorUser.getPkValue(),
											OperatorGrpTypeEnum.SALEGRP.getValue());
							if (CommonUtils.isNull(operatorByOrgAndUser)) {
								this.addMessage(extendData, String.format(ResManager.loadKDString("“%1$s”不是销售组织范围内有效的销售员。", "SalContractValidator_1", "scmc-conm-opplugin"), operator.getString("operatornumber")), ErrorLevel.Error);
							}
						}
					}
				}
			}
			// 校验物料的业务属性
			if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameterstr, PARA_ISCHECKMATERIAL))) {
				// 物料明细
				DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
				DynamicObject material;
				DynamicObject materialsalchase;
				String materialNumber;
				for (DynamicObject entry : billentrys) {
					materialsalchase = entry.getDynamicObject("material");
					if (materialsalchase == null) {
						continue;
					}

					// The entry's material points to a master record through masterid; that
					// master's number drives the reload below.
					material = materialsalchase.getDynamicObject("masterid");
					if (material == null) {
						continue;
					}
					materialNumber = material.getString("number");
					// When the master's loaded data lacks the serviceattribute property, it is
					// reloaded by number with the fields the checks need; if nothing matches,
					// material becomes null and both checks below are skipped for this entry.
					if (!MetadataUtils.checkProperty(material, "serviceattribute")) {
						QFilter[] materialqFilters = new QFilter[] { new QFilter("number", "=", materialNumber) };
						material = getCacheDynamicObject("material", "bd_material", "id,number,serviceattribute,configproperties", materialqFilters, material);
					}
					if (contType != null && material != null) {
						DynamicObject bizType = contType.getDynamicObject("biztype");
						if (bizType != null) {
							DynamicObjectCollection materialServiceattribute = material
									.getDynamicObjectCollection("serviceattribute");
							if (materialServiceattribute != null) {
								// Collects the base data ids of the material's service attributes;
								// an error is added when the business type number equals the
								// literal and the fixed id is not among them.
								List<Object> ids = materialServiceattribute.stream()
										.map(dym -> dym.get("fbasedataid_id")).collect(Collectors.toList());
								if (bizType.getString("number").equals("212") && !ids.contains(1194029708862343168L)) {
									this.addMessage(extendData, String.format(ResManager.loadKDString("业务类型为“服务”时，物料的业务属性必须也是服务。", "SalContractValidator_3", "scmc-conm-opplugin"), materialNumber), ErrorLevel.Error);
								}
							}
						}
					}
					// 配置码
					if (material != null && ("B".equals(bill.getString("billstatus"))
							|| "C".equals(bill.getString("billstatus")))) {
						// Only reached when billstatus is B or C; a configproperties value of "2"
						// requires a configured code on the entry, and each entry that lacks one
						// adds its own error.
						String configproperties = material.getString("configproperties");
						if (!StringUtils.isEmpty(configproperties) && "2".equals(configproperties)) {
							DynamicObject configuredcode = entry.getDynamicObject("configuredcode");
							if (configuredcode == null) {
								this.addMessage(extendData,
										String.format(ResManager.loadKDString("物料“%1$s”的配置属性为配置件，请录入配置号。",
												"SalContractValidator_7", "scmc-conm-opplugin"),
												material.getString("number")),
										ErrorLevel.Error);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 按属性名和主键缓存查询结果，未命中时按过滤条件加载
	 */
	private DynamicObject getCacheDynamicObject(String propName, String entityName, String selectProperties, QFilter qFilters[], DynamicObject dyn) {
		// With no current object, it loads by filter and caches the result under its own key.
		// Otherwise it looks up the current object's key first and loads only on a miss. Example:
		// the first entry with material key 100 misses, loads, and stores "material_100"; a later
		// entry with the same material is served from the map.
		if (dyn == null) {
			DynamicObject value = BusinessDataServiceHelper.loadSingleFromCache(entityName, selectProperties, qFilters);
			if (value != null) {
				tempCache.put(propName + "_" + value.getPkValue(), value);
			}
			return value;
		} else {
			DynamicObject value = (DynamicObject) tempCache.get(propName + "_" + dyn.getPkValue());
			if (value == null) {
				value = BusinessDataServiceHelper.loadSingleFromCache(entityName, selectProperties, qFilters);
				if (value != null) {
					tempCache.put(propName + "_" + value.getPkValue(), value);
				}
			}
			return value;
		}
	}
}
