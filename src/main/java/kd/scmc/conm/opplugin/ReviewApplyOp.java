/*
 * Keeps the review status of source bills in step with review-apply bills.
 * beginOperationTransaction stamps each bill with the current user and time.
 * endOperationTransaction collects the bills' source ids per source entity, loads each entity's
 * review fields in one query and lets changeReviewStatus map the operation key onto a review
 * status before saving. Bills without a source entity or id are skipped, and if none remain,
 * nothing is loaded or saved.
 */
package kd.scmc.conm.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.conm.enums.BizReviewStatusEnum;
import kd.scmc.conm.validation.ReviewApplyValidator;

public class ReviewApplyOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("srcbillid");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("srcbillentity");
		e.getFieldKeys().add("auditor");
		e.getFieldKeys().add("auditdate");
		e.getFieldKeys().add("lastupdateuser");
		e.getFieldKeys().add("lastupdatetime");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ReviewApplyValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		// The user and time are fetched once, so all bills in the batch share the same last-update
		// values.
		DynamicObject user = UserServiceHelper.getCurrentUser("id");
		Date now = TimeServiceHelper.now();
		for (DynamicObject bill : bills) {
			bill.set("lastupdateuser", user);
			bill.set("lastupdatetime", now);
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		HashMap<String, ArrayList<Long>> map = new HashMap<>();
		for (DynamicObject entity : e.getDataEntities()) {
			String srcbillentity = entity.getString("srcbillentity");
			Long srcbillid = entity.getLong("srcbillid");
			// A null or zero source id, or an empty source entity, leaves no source record to
			// update.
			if(StringUtils.isEmpty(srcbillentity) || srcbillid == null || srcbillid == 0) {
				continue;
			}
			ArrayList list = map.get(srcbillentity);
			if (list != null) {
				list.add(entity.getLong("srcbillid"));
				map.put(srcbillentity, list);
			} else {
				ArrayList<Long> newList = new ArrayList<>();
				newList.add(entity.getLong("srcbillid"));
				map.put(srcbillentity, newList);
			}
		}
		Set<Map.Entry<String, ArrayList<Long>>> entrySet = map.entrySet();
		Iterator<Map.Entry<String, ArrayList<Long>>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next().getKey();
			ArrayList<Long> ids = map.get(key);
			QFilter qFilter = new QFilter("id", "in", ids);
			DynamicObject[] contracts =
					BusinessDataServiceHelper.load(key, "reviewstatus,reviewdate,id", qFilter.toArray());
			for (DynamicObject c : contracts) {
				changeReviewStatus(e.getOperationKey(), c, key);
			}
			SaveServiceHelper.save(contracts);
		}
	}

	private void changeReviewStatus(String operationKey, DynamicObject c, String key) {
		switch (operationKey) {
			case "save":
			case "submit":
				c.set("reviewstatus", BizReviewStatusEnum.INREVIEW.getValue());
				break;
			case "delete":
			    // On delete, the source becomes NOPASS if some conm_reviewapply record with the
			    // same source id and entity has billstatus D, and UNREVIEW otherwise. For example,
			    // source 42 with such a record ends up NOPASS.
			    QFilter q1 = new QFilter("billstatus", "=", "D");
				QFilter q2 = new QFilter("srcbillid", "=", c.getPkValue());
				QFilter q3 = new QFilter("srcbillentity", "=", key);
				boolean exists = QueryServiceHelper.exists("conm_reviewapply", new QFilter[]{q1, q2, q3});
				if(exists) {
					c.set("reviewstatus",BizReviewStatusEnum.NOPASS.getValue());
					break;
				}
				c.set("reviewstatus",BizReviewStatusEnum.UNREVIEW.getValue());
				break;
			case "audit":
				c.set("reviewstatus",BizReviewStatusEnum.PASS.getValue());
				// The review date comes from new Date(), the local JVM clock, whereas the
				// last-update time above comes from TimeServiceHelper.
				c.set("reviewdate",new Date());
				break;
			case "invalid":
			case "bizcancel":
				c.set("reviewstatus",BizReviewStatusEnum.NOPASS.getValue());
				c.set("reviewdate",new Date());
				break;

			// Other operation keys change nothing, but the loaded records are still saved.
			default:
				break;
		}
	}
}
