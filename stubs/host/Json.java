// Stand-in for the host platform (not product code): JSON of the launcher's input and output.
// An integral number is a Long, any other number a BigDecimal, "yyyy-MM-dd[ HH:mm:ss]" a Date, an
// object a DynamicObject and an array of objects an entry whose rows get "seq" 1, 2, ...
package host;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.fasterxml.jackson.core.StreamWriteFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public final class Json {

    public static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, DeserializationFeature.USE_LONG_FOR_INTS)
            .enable(StreamWriteFeature.WRITE_BIGDECIMAL_AS_PLAIN)
            .defaultDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
            .defaultTimeZone(TimeZone.getDefault())
            .build();

    private Json() {
    }

    public static DynamicObject object(JsonNode node, DynamicObjectType type) {
        DynamicObject object = new DynamicObject(type);
        node.properties().forEach(field -> object.set(field.getKey(), value(field.getValue(), field.getKey(), type)));
        return object;
    }

    private static Object value(JsonNode node, String key, DynamicObjectType parent) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        if (node.isIntegralNumber()) {
            return node.longValue();
        }
        if (node.isNumber()) {
            return node.decimalValue();
        }
        if (node.isTextual()) {
            return text(node.textValue());
        }
        if (node.isObject()) {
            return object(node, new DynamicObjectType(key, key));
        }
        if (node.size() == 0 || node.get(0).isObject()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getEntryType(parent, key));
            for (JsonNode element : node) {
                DynamicObject row = object(element, rows.getDynamicObjectType());
                if (!row.containsProperty("seq")) {
                    row.set("seq", (long) rows.size() + 1);
                }
                rows.add(row);
            }
            return rows;
        }
        List<Object> values = new ArrayList<>();
        node.forEach(element -> values.add(value(element, key, parent)));
        return values;
    }

    private static Object text(String text) {
        String pattern = text.matches("\\d{4}-\\d{2}-\\d{2}") ? "yyyy-MM-dd"
                : text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}") ? "yyyy-MM-dd HH:mm:ss" : null;
        if (pattern == null) {
            return text;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return text;
        }
    }

    /** Plain maps and lists of a value, for printing. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).getValues().forEach((key, v) -> map.put(key, plain(v)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }
}
