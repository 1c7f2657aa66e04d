/*
 * 平台替身（stand-in for the platform）：已读出的数据集，逐行读取。
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterator<Row>, AutoCloseable {

    private final Iterator<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(rows.next());
    }

    @Override
    public void close() {
        // 数据已全部读出，无资源需释放
    }
}
