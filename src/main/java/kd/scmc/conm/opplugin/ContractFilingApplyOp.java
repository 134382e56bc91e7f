/*
 * Keeps a filing status on source contracts in step with filing-apply bills. Before the
 * transaction, each bill is stamped with the current user and time. After the transaction, the
 * bills' source ids are grouped by source entity and each entity's records are loaded once.
 * changeFilingStatus then sets or clears their filing fields according to the operation key, and
 * the records are saved. Fields read in both phases are requested in onPreparePropertys so they
 * are present on the data entities.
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
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.conm.enums.FilingStatusEnum;
import kd.scmc.conm.validation.ContractFilingValidator;

public class ContractFilingApplyOp extends AbstractOperationServicePlugIn {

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
		e.addValidator(new ContractFilingValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		// One user and one timestamp are fetched per batch, so every bill in the operation gets
		// identical last-update values.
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
		// These are declared outside the loop and reassigned for every bill, including bills
		// skipped below. After the loop they hold the last bill's auditor and audit date, and
		// those values are written to every loaded contract.
		DynamicObject filinger = null;
		Date filingdate = null;
		for (DynamicObject entity : e.getDataEntities()) {
			String srcbillentity = entity.getString("srcbillentity");
			Long srcbillid = entity.getLong("srcbillid");
			filinger = entity.getDynamicObject("auditor");
			filingdate = entity.getDate("auditdate");
			// A bill with an empty source entity or a null or zero source id has no source record
			// to write back to, so it is left out of the grouping.
			if(StringUtils.isEmpty(srcbillentity) || srcbillid == null || srcbillid == 0) {
				continue;
			}
			// Grouping by entity cuts the number of loads: three bills pointing at ids 5 and 7 of
			// one entity and id 9 of another give two loads instead of three.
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
			// Only the three filing fields are loaded, and these records are what gets saved
			// below.
			DynamicObject[] contracts =
					BusinessDataServiceHelper.load(key, "filingstatus,filinger,filingdate", qFilter.toArray());
			for (DynamicObject c : contracts) {
				changeFilingStatus(e.getOperationKey(), c, filinger, filingdate);
			}
			SaveServiceHelper.save(contracts);
		}
	}

	private void changeFilingStatus(String operationKey, DynamicObject c, DynamicObject filinger, Date filingdate) {
		switch (operationKey) {
			case "audit":
				c.set("filingstatus", FilingStatusEnum.FILED.getValue());
				c.set("filinger", filinger);
				c.set("filingdate", filingdate);
				break;
			case "unaudit":
				c.set("filingstatus", FilingStatusEnum.UNFILED.getValue());
				c.set("filinger", null);
				c.set("filingdate", null);
				break;
			// Any other operation key leaves the contract unchanged, but the loop above still
			// passes it to save.
			default:
				break;
		}
	}
}
