/*
 * 平台替身（stand-in for the platform）：带绑定参数的 SQL 拼接。
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text) {
        sql.append(text);
        return this;
    }

    /**
     * 追加 "field in (?, ?, ...)"，值作为参数绑定
     */
    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(' ').append(field).append(" in (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
        sql.append(") ");
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
