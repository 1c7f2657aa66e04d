/*
 * 平台替身（stand-in for the platform）：业务数据读取，来自进程内存储 DataStore；返回副本，字段选择不作裁剪。
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.query(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.find(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.query(entity, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * 主键 -> 对象；不存在的主键不返回
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.find(entity, pk);
            if (obj != null) {
                result.put(pk, obj);
            }
        }
        return result;
    }

    /**
     * 满足条件的对象：主键 -> 对象
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : DataStore.query(entity, filters, null)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, "id", filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
