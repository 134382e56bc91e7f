// Stand-in for the host platform (not product code): an operation validator. The engine gives it
// every bill of the operation, the entity key and the operation key, then collects its messages.
package kd.bos.entity.validate;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private String operateKey;
    private Map<String, Object> validation = new HashMap<>();
    private final List<Map.Entry<ExtendedDataEntity, String>> messages = new ArrayList<>();

    public abstract void validate();

    public void initialize(ExtendedDataEntity[] dataEntities, String entityKey, String operateKey) {
        this.dataEntities = dataEntities;
        this.entityKey = entityKey;
        this.operateKey = operateKey;
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public Map<String, Object> getValidation() {
        return validation;
    }

    public void setValidation(Map<String, Object> validation) {
        this.validation = validation;
    }

    public void addErrorMessage(ExtendedDataEntity data, String message) {
        addMessage(data, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity data, String message, ErrorLevel level) {
        messages.add(new SimpleEntry<>(data, message));
    }

    /** The messages added, each with the bill it is about. */
    public List<Map.Entry<ExtendedDataEntity, String>> getMessages() {
        return messages;
    }
}
