// Stand-in for the host platform (not product code): a query condition over a bill. A path walks
// references ("type.autovalid") and the entry row bound for the test ("billentry.srcbillid"); a
// reference compares by its id; " " also matches a null or empty string, 0 a null number.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Joins the other filter to this one and returns this one; joins are read left to right. */
    public QFilter and(QFilter other) {
        nests.add(new Object[] {"and", other});
        return this;
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Adds the first segment of every path this filter reads. */
    public void collectHeads(Set<String> heads) {
        heads.add(property.split("\\.")[0]);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectHeads(heads);
        }
    }

    /** Tests the bill, with one row bound for each entry the paths go through. */
    public boolean test(DynamicObject bill, Map<String, DynamicObject> rows) {
        // The platform's QFilter is turned by the ORM into a database query condition, but this
        // stub tests each loaded bill in memory.
        boolean result = compare(resolve(bill, property, rows));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(bill, rows);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /** The value at a path; a reference or entry row gives its id. */
    public static Object resolve(DynamicObject bill, String path, Map<String, DynamicObject> rows) {
        Object current = bill;
        for (String segment : path.split("\\.")) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            current = ((DynamicObject) current).getValues().get(segment);
            if (current instanceof DynamicObjectCollection) {
                current = rows.get(segment);
            }
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }

    private boolean compare(Object left) {
        switch (cp) {
            case "=":
                return same(left, value);
            case "!=":
                return !same(left, value);
            case "in":
                return values().stream().anyMatch(v -> same(left, v));
            default:
                Integer order = order(left, value);
                if (order == null) {
                    return false;
                }
                switch (cp) {
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    default:
                        throw new IllegalArgumentException("unknown comparison " + cp);
                }
        }
    }

    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.asList(Arrays.stream((long[]) value).boxed().toArray());
        }
        return Arrays.asList(value);
    }

    private static boolean same(Object left, Object right) {
        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).getPkValue();
        }
        if (right instanceof DynamicObject) {
            right = ((DynamicObject) right).getPkValue();
        }
        if (" ".equals(right) && (left == null || left.toString().isBlank())) {
            return true;
        }
        if (right instanceof Number && left == null) {
            return decimal(right).signum() == 0;
        }
        if (left == null || right == null) {
            return left == right;
        }
        Integer order = order(left, right);
        return order != null ? order == 0 : left.toString().equals(right.toString());
    }

    private static Integer order(Object left, Object right) {
        if (left == null || right == null) {
            return null;
        }
        if (left instanceof Number && right instanceof Number) {
            return decimal(left).compareTo(decimal(right));
        }
        LocalDateTime l = time(left);
        LocalDateTime r = time(right);
        if (l != null && r != null) {
            return l.compareTo(r);
        }
        if (left instanceof String && right instanceof String) {
            return ((String) left).compareTo((String) right);
        }
        return null;
    }

    private static BigDecimal decimal(Object number) {
        return number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
    }

    private static LocalDateTime time(Object value) {
        if (value instanceof LocalDateTime) {
            return (LocalDateTime) value;
        }
        if (value instanceof LocalDate) {
            return ((LocalDate) value).atStartOfDay();
        }
        if (value instanceof Date) {
            return LocalDateTime.ofInstant(((Date) value).toInstant(), ZoneId.systemDefault());
        }
        return null;
    }
}
