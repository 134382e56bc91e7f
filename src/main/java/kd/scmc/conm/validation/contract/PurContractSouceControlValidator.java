/*
 * Enforces source-list control on purchase contract material rows when the contract type has
 * isapprovedsupplier checked. It first gathers the master ids and material groups of rows whose
 * material also has isapprovedsupplier, skipping cancel rows. It then runs one pm_sourcelist query
 * for the bill's org and supplier, limited to entries valid on biztimebegin. The material ids and
 * material sort ids from that query are used to recheck the same rows in order. Each flagged row
 * covered by neither list gets an Error message.
 */
package kd.scmc.conm.validation.contract;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.conm.enums.ChangeTypeEnum;

/**
 * @Description 物料明细供应商需要满足货源控制要求
 * 如果合同类型：是否校验供应商勾选，如果勾选那么物料明细供应商是否引入了供应商名录
 */
public class PurContractSouceControlValidator extends AbstractValidator {

	@Override
	public void validate() {
		if (dataEntities == null
				|| dataEntities.length == 0) {
			return;
		}
		int length = dataEntities.length;
		for (int i = 0; i < length; i++) {
			ExtendedDataEntity data = dataEntities[i];

			DynamicObject bill = data.getDataEntity();
			DynamicObject org = bill.getDynamicObject("org");
			DynamicObject supplier = bill.getDynamicObject("supplier");
			Date biztimebegin = bill.getDate("biztimebegin");
			DynamicObject contractType = bill.getDynamicObject("type");
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			// Every header field and a non-empty entry list are required; if any is missing, the
			// bill gets no source check at all.
			if (org != null
					&& supplier != null
					&& biztimebegin != null
					&& contractType != null
					&& contractType.getBoolean("isapprovedsupplier")
					&& entrys != null
					&& (!entrys.isEmpty())) {

				Long oId = (Long) org.getPkValue();
				Long sId = (Long) supplier.getPkValue();

				// Both lists are sized to the row count as an upper bound. They hold master ids
				// and group ids, which match the masterid field the query filters on.
				List<Long> materials = new ArrayList<>(entrys.size());
				List<Long> materialSorts = new ArrayList<>(entrys.size());

				for (DynamicObject entry : entrys) {
					DynamicObject material = entry.getDynamicObject("material");
					String entryChangeType = entry.getString("billentrychangetype");
					if (ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
						continue;
					}
					if (material != null
							&& material.getBoolean("isapprovedsupplier")) {
						DynamicObject masterid = material.getDynamicObject("masterid");
						if (masterid != null) {
							materials.add((Long)masterid.getPkValue());
							DynamicObject group = masterid.getDynamicObject("group");
							if (group != null) {
								materialSorts.add((Long)group.getPkValue());
							}
						}
					}
				}

				// With no flagged materials there is nothing to check, so no query runs.
				if (!materials.isEmpty()) {
					QFilter q1 = new QFilter("status", "=", "C");
					QFilter q2 = new QFilter("enable", "=", "1");
					QFilter q3 = new QFilter("org", "=", oId);
					QFilter q4 = new QFilter("supplier", "=", sId);
					// Together, q5 and q6 keep only entries whose effect-to-expiry window contains
					// the contract's business start date.
					QFilter q5 = new QFilter("entryentity.effectdate", "<=", biztimebegin);
					QFilter q6 = new QFilter("entryentity.expirydate", ">=", biztimebegin);

					QFilter q7 = null;
					QFilter q71 = new QFilter("entryentity.type", "=", "A");
					QFilter q72 = new QFilter("entryentity.material.masterid", "in", materials);

					QFilter q8 = new QFilter("entryentity.frozenstatus", "=", "A");

					//名录存在两种情况 ：1-物料；2-物料分类（物料组）
					// 此处排除物料分类为空的情况
					if (materialSorts.isEmpty()) {  //物料分类为空 将物料过滤条件加入q7条件
						q7 = q71.and(q72);
					} else { //物料分类不为空 ,过滤条件物料+物料分类
						QFilter q73 = new QFilter("entryentity.type", "=", "B");
						QFilter q74 = new QFilter("entryentity.materialsort", "in", materialSorts);
						// Reads as (type A and master id in materials) or (type B and material
						// sort in groups). With no groups, q7 keeps only the type A branch.
						q7 = q71.and(q72).or(q73.and(q74));
					}

					DynamicObjectCollection query = QueryServiceHelper.query(
							"pm_sourcelist",
							"id,org,supplier,status,enable,entryentity.type type,entryentity.material.masterid material,entryentity.materialsort materialsort,entryentity.effectdate,entryentity.expirydate",
							new QFilter[] { q1, q2, q3, q4, q5, q6, q7, q8 });

					// These stay null when the query returns nothing, and the null checks below
					// then let no row pass.
					List<Object> permaterials = null;
					List<Object> permaterialsorts = null;

					if (query != null && (!query.isEmpty())) {
						int size = query.size();

						permaterials = new ArrayList<>(size);
						permaterialsorts = new ArrayList<>(size);

						for (DynamicObject dyn : query) {
							// type, material and materialsort are the aliases given in the select
							// list above.
							String type = dyn.getString("type");
							if ("A".equals(type)) {
								Long id = dyn.getLong("material");
								if (id != null) {
									permaterials.add(id);
								}
							} else if ("B".equals(type)) {
								Long id = dyn.getLong("materialsort");
								if (id != null) {
									permaterialsorts.add(id);
								}
							}
						}
					}

					for (int j = 0; j < entrys.size(); j++) {
						DynamicObject entry = entrys.get(j);
						DynamicObject material = entry.getDynamicObject("material");
						String entryChangeType = entry.getString("billentrychangetype");
						if (ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
							continue;
						}
						if (material != null
								&& material.getBoolean("isapprovedsupplier")) {
							DynamicObject masterid = material.getDynamicObject("masterid");
							// A flagged material with no masterid skips both lookups and falls
							// through to the error below.
							if (masterid != null) {
								Object pk = masterid.getPkValue();
								if (permaterials != null && permaterials.contains(pk)) {
									continue;
								}
								DynamicObject group = masterid.getDynamicObject("group");
								if (group != null) {
									Object pk2 = group.getPkValue();
									if (permaterialsorts != null && permaterialsorts.contains(pk2)) {
										continue;
									}
								}
							}

							// Rows are numbered j + 1 over the full entry list, cancel rows
							// included, so the number matches the row's position on the bill.
							this.addMessage(data, String.format(
									ResManager.loadKDString("第%1$s行物料明细不满足货源控制。",
											"PurContractSouceControlValidator_0",
											"scmc-conm-opplugin", new Object[] {}),
									j + 1), ErrorLevel.Error);
						}
					}
				}
			}
		}
	}
}
