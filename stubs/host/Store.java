// Stand-in for the host platform (not product code): the in-memory store behind the platform's
// services, and what the services record for the launcher's output.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

public final class Store {

    public static final Map<String, Object> METADATA = new LinkedHashMap<>();
    public static final Map<String, List<DynamicObject>> DATA = new LinkedHashMap<>();
    public static final Map<String, Map<String, Object>> APP_PARAMETERS = new LinkedHashMap<>();
    public static final List<Map<String, Object>> LINKS = new ArrayList<>();
    public static final List<Map<String, Object>> ATTACHMENTS = new ArrayList<>();
    public static final List<Map<String, Object>> EVENTS = new ArrayList<>();
    public static final List<Object> APP_LOGS = new ArrayList<>();
    public static final List<Map<String, Object>> MESSAGES = new ArrayList<>();
    public static final List<Map<String, Object>> OPERATIONS = new ArrayList<>();
    public static long userId = 1L;

    private Store() {
    }

    /** Empties the store and everything recorded, for a new input. */
    public static void clear() {
        METADATA.clear();
        DATA.clear();
        APP_PARAMETERS.clear();
        LINKS.clear();
        ATTACHMENTS.clear();
        EVENTS.clear();
        APP_LOGS.clear();
        MESSAGES.clear();
        OPERATIONS.clear();
        userId = 1L;
        EntityMetadataCache.clear();
    }

    public static List<DynamicObject> bills(String entity) {
        return DATA.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static DynamicObject find(String entity, Object pk) {
        for (DynamicObject bill : bills(entity)) {
            if (samePk(bill.getPkValue(), pk)) {
                return bill;
            }
        }
        return null;
    }

    /** Writes a copy of the whole bill by id; a bill or entry row without an id gets the next free one. */
    public static void write(DynamicObject bill) {
        assignIds(bill, bill);
        List<DynamicObject> bills = bills(bill.getDataEntityType().getName());
        DynamicObject stored = find(bill.getDataEntityType().getName(), bill.getPkValue());
        if (stored == null) {
            bills.add(bill.copy());
        } else {
            bills.set(bills.indexOf(stored), bill.copy());
        }
    }

    public static void remove(String entity, Object pk) {
        bills(entity).removeIf(bill -> samePk(bill.getPkValue(), pk));
    }

    public static boolean samePk(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a != null && b != null && a.toString().equals(b.toString());
    }

    private static void assignIds(DynamicObject root, DynamicObject object) {
        if (object.getPkValue() == null || Long.valueOf(0L).equals(object.getPkValue())) {
            object.set("id", nextId(root));
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(root, row);
                }
            }
        }
    }

    private static long nextId(DynamicObject pending) {
        long max = maxId(pending);
        for (List<DynamicObject> bills : DATA.values()) {
            for (DynamicObject bill : bills) {
                max = Math.max(max, maxId(bill));
            }
        }
        return max + 1;
    }

    private static long maxId(DynamicObject object) {
        long max = object.getPkValue() instanceof Number ? ((Number) object.getPkValue()).longValue() : 0L;
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    max = Math.max(max, maxId(row));
                }
            }
        }
        return max;
    }
}
