// Stand-in for the host platform (not product code): a data set over rows held in memory.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;

public class ListDataSet implements DataSet {

    private final List<Map<String, Object>> rows;
    private int cursor;

    public ListDataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    /**
     * Each call streams every row from the start and ignores the cursor, so the set can be read
     * again, unlike the platform's DataSet, which is read only once and needs copy() for a second
     * pass.
     */
    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(row -> (Row) new MapRow(row)).iterator();
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new MapRow(rows.get(cursor++));
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(rows);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        List<String> sums = new ArrayList<>();
        return new GroupbyDataSet() {
            @Override
            public GroupbyDataSet sum(String field) {
                sums.add(field);
                return this;
            }

            @Override
            public DataSet finish() {
                Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
                for (Map<String, Object> row : rows) {
                    List<Object> key = new ArrayList<>();
                    Arrays.stream(fields).forEach(field -> key.add(row.get(field)));
                    Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                        Map<String, Object> created = new LinkedHashMap<>();
                        Arrays.stream(fields).forEach(field -> created.put(field, row.get(field)));
                        sums.forEach(field -> created.put(field, BigDecimal.ZERO));
                        return created;
                    });
                    for (String field : sums) {
                        BigDecimal value = new MapRow(row).getBigDecimal(field);
                        group.put(field, ((BigDecimal) group.get(field)).add(value == null ? BigDecimal.ZERO : value));
                    }
                }
                return new ListDataSet(new ArrayList<>(groups.values()));
            }
        };
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    private static class MapRow implements Row {

        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values.get(field);
        }

        @Override
        public Long getLong(String field) {
            Object value = values.get(field);
            return value == null ? null : Long.valueOf(((Number) value).longValue());
        }

        @Override
        public Boolean getBoolean(String field) {
            Object value = values.get(field);
            return value == null ? null : Boolean.valueOf(value.toString());
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object value = values.get(field);
            return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        }
    }
}
