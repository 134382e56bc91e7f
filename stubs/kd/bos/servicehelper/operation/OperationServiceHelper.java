// Stand-in for the host platform (not product code): the operation engine. It loads the bills,
// runs the plug-ins and validators bound to the operation in metadata, does the host's own step of
// the operation and records the run for the launcher's output.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class OperationServiceHelper {

    @SuppressWarnings("unchecked")
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
            OperateOption option) {
        BillEntityType type = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids, type);
        Map<String, Object> operation = EntityMetadataCache.getDataEntityOperate(entityNumber, operationKey);
        if (operation == null) {
            operation = Map.of();
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        for (String name : (List<String>) operation.getOrDefault("plugins", List.of())) {
            AbstractOperationServicePlugIn plugin = create(name);
            plugin.initialize(type, option);
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            plugin.onAddValidators(addValidators);
            plugins.add(plugin);
        }
        List<AbstractValidator> validators = new ArrayList<>(addValidators.getValidators());
        for (Map<String, Object> bound : (List<Map<String, Object>>) operation.getOrDefault("validators", List.of())) {
            AbstractValidator validator = create((String) bound.get("class"));
            Map<String, Object> validation = new HashMap<>();
            validation.put("customparameter", bound.get("customparameter"));
            validator.setValidation(validation);
            validators.add(validator);
        }

        OperationResult result = new OperationResult();
        ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            extended[i] = new ExtendedDataEntity(bills[i]);
        }
        Set<DynamicObject> refused = new LinkedHashSet<>();
        for (AbstractValidator validator : validators) {
            validator.initialize(extended, entityNumber, operationKey);
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, String> message : validator.getMessages()) {
                DynamicObject bill = message.getKey().getDataEntity();
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(bill.getPkValue(), message.getValue()));
                refused.add(bill);
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (!refused.contains(bill)) {
                passed.add(bill);
                result.getSuccessPkIds().add(bill.getPkValue());
            }
        }
        plugins.forEach(plugin -> plugin.setOperationResult(result));

        if (!passed.isEmpty()) {
            DynamicObject[] entities = passed.toArray(new DynamicObject[0]);
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, entities)));
            // On the platform, beginOperationTransaction through endOperationTransaction run
            // inside a database transaction that is rolled back on failure, but this stub opens
            // none. A plug-in that throws here leaves the bills that were already saved changed in
            // the store.
            plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, entities)));
            hostStep(operationKey, type, entities, operation);
            plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, entities)));
            plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, entities)));
        }
        record(entityNumber, operationKey, ids, result);
        return result;
    }

    /** The host's own part of the operation; another key sets the fields its metadata "set" names. */
    @SuppressWarnings("unchecked")
    private static void hostStep(String operationKey, BillEntityType type, DynamicObject[] bills,
            Map<String, Object> operation) {
        switch (operationKey) {
            case "save":
                break;
            case "submit":
                setAll(bills, "billstatus", "B");
                break;
            case "audit":
                setAll(bills, "billstatus", "C");
                setAll(bills, "auditor", UserServiceHelper.getCurrentUser("id"));
                setAll(bills, "auditdate", TimeServiceHelper.now());
                break;
            case "unaudit":
                setAll(bills, "billstatus", "A");
                setAll(bills, "auditor", null);
                setAll(bills, "auditdate", null);
                break;
            case "delete":
                DeleteServiceHelper.delete(type, bills);
                return;
            default:
                Map<String, Object> fields = (Map<String, Object>) operation.get("set");
                if (fields == null) {
                    return;
                }
                fields.forEach((prop, value) -> setAll(bills, prop, value));
        }
        SaveServiceHelper.save(bills);
    }

    private static void setAll(DynamicObject[] bills, String prop, Object value) {
        for (DynamicObject bill : bills) {
            bill.set(prop, value instanceof DynamicObject ? ((DynamicObject) value).copy() : value);
        }
    }

    private static void record(String entity, String operationKey, Object[] ids, OperationResult result) {
        Map<String, Object> run = new LinkedHashMap<>();
        run.put("entity", entity);
        run.put("operation", operationKey);
        run.put("ids", ids);
        run.put("success", result.getSuccessPkIds());
        List<Map<String, Object>> errors = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("pk", info.getPkValue());
            error.put("message", info.getMessage());
            errors.add(error);
        }
        run.put("errors", errors);
        Store.OPERATIONS.add(run);
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
