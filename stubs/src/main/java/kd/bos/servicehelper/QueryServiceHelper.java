/*
 * 平台替身（stand-in for the platform）：查询，来自进程内存储 DataStore。
 * 选择列为 "表达式 [别名]"，表达式为字段路径、带引号或数字常量、concat(...)；列名取别名，无别名时取路径；
 * 选择了分录字段时每个分录行一行（无分录行时一行，分录字段为空）。
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /**
     * 按顶层逗号拆分（括号与引号内的逗号不拆）
     */
    private static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && (c == '(' || c == ')')) {
                depth += c == '(' ? 1 : -1;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(text.substring(start).trim());
        return parts;
    }

    /**
     * 选择列：{表达式, 列名}
     */
    private static List<String[]> items(String selectFields) {
        List<String[]> items = new ArrayList<>();
        for (String item : split(selectFields)) {
            String[] parts = item.split("\\s+(?=\\w+$)");
            items.add(new String[] {parts[0], parts[parts.length - 1]});
        }
        return items;
    }

    private static Object eval(String expr, DynamicObject obj, String entry, DynamicObject entryRow) {
        if (expr.startsWith("'")) {
            return expr.substring(1, expr.length() - 1);
        }
        if (expr.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(expr);
        }
        if (expr.toLowerCase().startsWith("concat(")) {
            StringBuilder text = new StringBuilder();
            for (String arg : split(expr.substring(7, expr.length() - 1))) {
                Object value = eval(arg, obj, entry, entryRow);
                text.append(value == null ? "" : value);
            }
            return text.toString();
        }
        boolean onEntry = entry != null && expr.startsWith(entry + ".");
        if (onEntry && entryRow == null) {
            return null;
        }
        List<Object> values = onEntry ? QFilter.pathValues(entryRow, expr.substring(entry.length() + 1)) : QFilter.pathValues(obj, expr);
        return values.isEmpty() ? null : values.get(0);
    }

    private static List<Map<String, Object>> rows(DynamicObject obj, List<String[]> items) {
        String entry = null;
        for (String[] item : items) {
            String head = item[0].split("\\.")[0];
            if (entry == null && item[0].contains(".") && obj.get(head) instanceof DynamicObjectCollection) {
                entry = head;
            }
        }
        List<DynamicObject> entryRows = entry == null || obj.getDynamicObjectCollection(entry).isEmpty()
                ? Collections.singletonList(null) : obj.getDynamicObjectCollection(entry);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject entryRow : entryRows) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String[] item : items) {
                row.put(item[1], eval(item[0], obj, entry, entryRow));
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.query(entity, filters, null);
        if (found.isEmpty()) {
            return null;
        }
        DynamicObject result = new DynamicObject(entity);
        result.getValues().putAll(rows(found.get(0), items(selectFields)).get(0));
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> items = items(selectFields);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : DataStore.query(entity, filters, orderBy)) {
            rows.addAll(rows(obj, items));
        }
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i)[1];
        }
        return new DataSet(new RowMeta(names), rows);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.query(entity, filters, null).isEmpty();
    }
}
