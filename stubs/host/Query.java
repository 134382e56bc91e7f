// Stand-in for the host platform (not product code): filtering and selecting over the store, as the
// ORM does. A bill matches when one row of each entry its filters go through meets them all.
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** The stored bills of the entity that meet the filters. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject bill : Store.bills(entity)) {
            if (!bindings(bill, filters, List.of()).isEmpty()) {
                found.add(bill);
            }
        }
        return found;
    }

    /** One row per matching bill, or per matching entry row when an entry's field is selected. */
    public static List<Map<String, Object>> select(String entity, String selectFields, QFilter[] filters) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                fields.put(parts[parts.length - 1], parts[0]);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject bill : Store.bills(entity)) {
            for (Map<String, DynamicObject> binding : bindings(bill, filters, fields.values())) {
                Map<String, Object> row = new LinkedHashMap<>();
                fields.forEach((alias, path) -> row.put(alias, QFilter.resolve(bill, path, binding)));
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject bill, QFilter[] filters,
            Iterable<String> selected) {
        Set<String> heads = new LinkedHashSet<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                filter.collectHeads(heads);
            }
        }
        selected.forEach(path -> heads.add(path.split("\\.")[0]));
        List<Map<String, DynamicObject>> bindings = new ArrayList<>();
        bindings.add(new HashMap<>());
        for (String head : heads) {
            Object value = bill.getValues().get(head);
            if (!(value instanceof DynamicObjectCollection)) {
                continue;
            }
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> binding : bindings) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    Map<String, DynamicObject> bound = new HashMap<>(binding);
                    bound.put(head, row);
                    next.add(bound);
                }
            }
            bindings = next;
        }
        List<Map<String, DynamicObject>> matching = new ArrayList<>();
        for (Map<String, DynamicObject> binding : bindings) {
            boolean all = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                all = all && (filter == null || filter.test(bill, binding));
            }
            if (all) {
                matching.add(binding);
            }
        }
        return matching;
    }
}
