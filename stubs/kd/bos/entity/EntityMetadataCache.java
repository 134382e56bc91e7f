// Stand-in for the host platform (not product code): entity types and operations, read from the
// "metadata" part of the launcher's input.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {

    private static final Map<String, BillEntityType> TYPES = new HashMap<>();

    public static synchronized DynamicObjectType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName,
                name -> new BillEntityType(name, (String) metadata(name).get("appId")));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getDataEntityOperate(String entityName, String operationKey) {
        Map<String, Object> operations = (Map<String, Object>) metadata(entityName).get("operations");
        return operations == null ? null : (Map<String, Object>) operations.get(operationKey);
    }

    /** The type of an entry row of a bill, named by the entry key. */
    @SuppressWarnings("unchecked")
    public static DynamicObjectType getEntryType(DynamicObjectType parent, String entryKey) {
        Map<String, Object> names = parent == null ? null
                : (Map<String, Object>) metadata(parent.getName()).get("displayNames");
        return new DynamicObjectType(entryKey, names == null ? entryKey : (String) names.getOrDefault(entryKey, entryKey));
    }

    /** Forgets the types built from an earlier input. */
    public static synchronized void clear() {
        TYPES.clear();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> metadata(String entityName) {
        return (Map<String, Object>) Store.METADATA.getOrDefault(entityName, Map.of());
    }
}
