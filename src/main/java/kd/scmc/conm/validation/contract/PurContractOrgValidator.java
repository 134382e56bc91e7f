/*
 * Checks each material row's demand, receiving and settlement organizations against the
 * organizations related to the contract's purchasing org. Each of the three checks is switched on
 * by its own flag in the validator's custom parameter. For each enabled flag and filled row field,
 * the allowed ids come from OrgHelper.getOrgRelationIncludeSelf. They are kept in a map shared by
 * all bills in one validate call, so each org/field pair is fetched once. A row whose org is
 * missing from a non-empty allowed list gets an Error message with its 1-based row number.
 */
package kd.scmc.conm.validation.contract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;

/**
 * @Description 按自定义参数校验物料明细的需求组织、收货组织、结算组织是否为采购组织可用的组织
 */
public class PurContractOrgValidator extends AbstractValidator {
	/**
	 * These are the keys looked up in the custom parameter string; a flag counts as on only when
	 * its value equals "true", ignoring case.
	 */
	public static String PARA_ISCHECKREQORG = "ischeckreqorg";
	public static String PARA_ISCHECKRECORG = "ischeckrecorg";
	public static String PARA_ISCHECKSETTLEORG = "ischecksettleorg";
	@Override
	public Set<String> preparePropertys() {
		Set<String> preparePropertys = super.preparePropertys();
		// Falls back to a new set when CommonUtils.isNull reports the parent's set as null, so the
		// adds below have a target.
		if (CommonUtils.isNull(preparePropertys)) {
			preparePropertys = new HashSet<>();
		}
		preparePropertys.add("org");
		preparePropertys.add("entryreqorg");
		preparePropertys.add("entryinvorg");
		preparePropertys.add("entrysettleorg");
		return preparePropertys;
	}

	@Override
	public void validate() {
		if (this.getDataEntities() == null || this.getDataEntities().length == 0) {
			return;
		}
		// The custom parameter comes from the validation settings, and the three flags are read
		// from it again for every row.
		String customparameter = (String)this.getValidation().get("customparameter");

		Map<String, List<Long>> cacheMap = new HashMap<>(8);
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObject org = bill.getDynamicObject("org");
			// Bills without a purchasing org are skipped entirely, since the relation lookup needs
			// its id.
			if (org != null) {
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
				for (int i = 0;i < entrys.size(); ++i) {
					DynamicObject entry = entrys.get(i);
					if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKREQORG))) {
						DynamicObject reqOrg = entry.getDynamicObject("entryreqorg");
						if (reqOrg != null) {
							// The key joins the org's primary key and the field name; for example,
							// org 100 gives "100entryreqorg", so the three lists for one org are
							// cached apart.
							String cacheKey = org.getPkValue() + "entryreqorg";
							// On a cache hit the cached ids are copied into this new list. On a
							// miss the list is replaced by the lookup result, which is then cached
							// as it is.
							List<Long> reqOrgIds = new ArrayList<>(8);
							if (isCache(cacheMap, cacheKey)) {
								reqOrgIds.addAll(cacheMap.get(cacheKey));
							} else {
								reqOrgIds = OrgHelper.getOrgRelationIncludeSelf((Long)org.getPkValue(), "", "02", "fromorg");
								cacheMap.put(cacheKey, reqOrgIds);
							}

							// A null or empty allowed list skips the check, so any organization
							// passes when no relation is found. The message shows row i + 1, so
							// index 0 reads as row 1.
							if (reqOrgIds != null && reqOrgIds.size() > 0 && !reqOrgIds.contains(reqOrg.getPkValue())) {
								this.addMessage(data, String.format(ResManager.loadKDString("物料明细第%1$s行的需求组织“%2$s”不是采购组织可用的需求组织。", "PurContractOrgValidator_0", "scmc-conm-opplugin", new Object[0]), i + 1, reqOrg.getString("number")), ErrorLevel.Error);
							}
						}
					}

					if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKRECORG))) {
						DynamicObject recOrg = entry.getDynamicObject("entryinvorg");
						if (recOrg != null) {
							String cacheKey = org.getPkValue() + "entryinvorg";
							List<Long> recOrgIds = new ArrayList<>(8);
							if (isCache(cacheMap, cacheKey)) {
								recOrgIds.addAll(cacheMap.get(cacheKey));
							} else {
								recOrgIds = OrgHelper.getOrgRelationIncludeSelf((Long)org.getPkValue(), "02", "05", "toorg");
								cacheMap.put(cacheKey, recOrgIds);
							}

							if (recOrgIds != null && recOrgIds.size() > 0 && !recOrgIds.contains(recOrg.getPkValue())) {
								this.addMessage(data, String.format(ResManager.loadKDString("物料明细第%1$s行的收货组织“%2$s”不是采购组织可用的收货组织。", "PurContractOrgValidator_1", "scmc-conm-opplugin", new Object[0]), i + 1, recOrg.getString("number")), ErrorLevel.Error);
							}
						}
					}

					if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKSETTLEORG))) {
						DynamicObject settleOrg = entry.getDynamicObject("entrysettleorg");
						if (settleOrg != null) {
							String cacheKey = org.getPkValue() + "entrysettleorg";
							List<Long> settleOrgIds = new ArrayList<>(8);
							if (isCache(cacheMap, cacheKey)) {
								settleOrgIds.addAll(cacheMap.get(cacheKey));
							} else {
								settleOrgIds = OrgHelper.getOrgRelationIncludeSelf((Long)org.getPkValue(), "02", "10", "toorg");
								cacheMap.put(cacheKey, settleOrgIds);
							}

							if (settleOrgIds != null && settleOrgIds.size() > 0 && !settleOrgIds.contains(settleOrg.getPkValue())) {
								this.addMessage(data, String.format(ResManager.loadKDString("物料明细第%1$s行的结算组织“%2$s”不是采购组织可用的结算组织。", "PurContractOrgValidator_2", "scmc-conm-opplugin", new Object[0]), i + 1, settleOrg.getString("number")), ErrorLevel.Error);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A key that maps to null does not count as cached, so a null lookup result is fetched again.
	 */
	private static boolean isCache(Map<String, List<Long>> map, String key) {
		return map.get(key) != null;
	}
}
