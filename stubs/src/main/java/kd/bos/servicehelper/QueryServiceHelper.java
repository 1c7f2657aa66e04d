/*
 * 平台替身（stand-in for the platform）：查询服务，来自进程内存储 DataStore，每个对象一行，只含所选字段。
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    private static Map<String, Object> row(DynamicObject obj, String selectFields) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            List<Object> values = QFilter.pathValues(obj, field.trim());
            row.put(field.trim(), values.isEmpty() ? null : values.get(0));
        }
        return row;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.query(entity, filters, null);
        if (found.isEmpty()) {
            return null;
        }
        DynamicObject result = new DynamicObject(entity);
        result.getValues().putAll(row(found.get(0), selectFields));
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : DataStore.query(entity, filters, orderBy)) {
            rows.add(row(obj, selectFields));
        }
        return new DataSet(rows);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.query(entity, filters, null).isEmpty();
    }
}
