/*
 * 平台替身（stand-in for the platform）：已读出的数据集，逐行读取；排序、分组合计作用于尚未读取的行。
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterator<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Map<String, Object>> rows;
    private int next;

    public DataSet(RowMeta rowMeta, List<Map<String, Object>> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(next++));
    }

    @Override
    public void close() {
        // 数据已全部读出，无资源需释放
    }

    /**
     * 按这些列升序（空值在前）
     */
    public DataSet orderBy(String[] fields) {
        List<Map<String, Object>> sorted = new ArrayList<>(rows.subList(next, rows.size()));
        sorted.sort((a, b) -> {
            for (String field : fields) {
                int c = QFilter.compareValues(a.get(field), b.get(field));
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        return new DataSet(rowMeta, sorted);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(fields);
    }

    /**
     * 分组：每组一行，含分组列与合计列
     */
    public class GroupbyDataSet {

        private final String[] fields;
        private final List<String> sums = new ArrayList<>();

        GroupbyDataSet(String[] fields) {
            this.fields = fields;
        }

        public GroupbyDataSet sum(String field) {
            sums.add(field);
            return this;
        }

        /**
         * 合计列的空值按 0 计
         */
        public DataSet finish() {
            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            while (hasNext()) {
                Map<String, Object> row = rows.get(next++);
                List<Object> key = new ArrayList<>();
                Map<String, Object> first = new LinkedHashMap<>();
                for (String field : fields) {
                    key.add(row.get(field));
                    first.put(field, row.get(field));
                }
                for (String sum : sums) {
                    first.put(sum, BigDecimal.ZERO);
                }
                Map<String, Object> group = groups.computeIfAbsent(key, k -> first);
                for (String sum : sums) {
                    Object value = row.get(sum);
                    group.put(sum, ((BigDecimal) group.get(sum)).add(value == null ? BigDecimal.ZERO : new BigDecimal(value.toString())));
                }
            }
            List<String> columns = new ArrayList<>(Arrays.asList(fields));
            columns.addAll(sums);
            return new DataSet(new RowMeta(columns.toArray(new String[0])), new ArrayList<>(groups.values()));
        }
    }
}
