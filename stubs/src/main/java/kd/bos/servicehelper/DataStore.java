/*
 * 平台替身（stand-in for the platform）：进程内的业务数据存储，位于 ORM 与各 ServiceHelper 之后。
 * 保存时存一份副本，读取时给出副本（引用对象取存储中的最新数据），改动只有再次保存才生效。
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static final int MAX_DEPTH = 6;
    private static final Map<String, Map<String, DynamicObject>> ENTITIES = new LinkedHashMap<>();
    /** 主键为超出 int 范围的 long，JSON 读回时仍为 Long */
    private static final AtomicLong IDS = new AtomicLong(10000000000L);

    private DataStore() {
    }

    private static String key(Object pk) {
        return pk instanceof Number ? String.valueOf(((Number) pk).longValue()) : String.valueOf(pk);
    }

    private static Map<String, DynamicObject> table(String entity) {
        return ENTITIES.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    /**
     * 保存：新对象与新分录行取得 long 型主键，存入副本，返回传入的对象
     */
    public static synchronized DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            assignIds(obj);
            table(obj.getEntityName()).put(key(obj.getPkValue()), copy(obj, false, 0));
        }
        return objs;
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", IDS.incrementAndGet());
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    /**
     * 复制对象：分录行深复制；resolve 时引用对象换为存储中的最新副本
     */
    private static DynamicObject copy(DynamicObject src, boolean resolve, int depth) {
        DynamicObject target = new DynamicObject(src.getEntityName());
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, resolve, depth));
                }
                value = rows;
            } else if (value instanceof DynamicObject && resolve && depth < MAX_DEPTH) {
                DynamicObject ref = (DynamicObject) value;
                DynamicObject stored = ref.getEntityName() == null ? null : table(ref.getEntityName()).get(key(ref.getPkValue()));
                value = copy(stored == null ? ref : stored, true, depth + 1);
            }
            target.set(e.getKey(), value);
        }
        return target;
    }

    /**
     * 查询：满足全部条件的对象副本，按 orderBy（"字段 [asc|desc], ..."）排序
     */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject obj = copy(stored, true, 0);
            if (QFilter.matchesAll(obj, filters)) {
                result.add(obj);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String item : orderBy.trim().split("\\s*,\\s*")) {
                String[] parts = item.split("\\s+");
                Comparator<DynamicObject> c = (a, b) -> QFilter.compareValues(first(a, parts[0]), first(b, parts[0]));
                c = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            result.sort(order);
        }
        return result;
    }

    private static Object first(DynamicObject obj, String path) {
        List<Object> values = QFilter.pathValues(obj, path);
        return values.isEmpty() ? null : values.get(0);
    }

    public static DynamicObject find(String entity, Object pk) {
        List<DynamicObject> found = query(entity, new QFilter[] {new QFilter("id", "=", pk)}, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = query(entity, filters, null);
        for (DynamicObject obj : found) {
            table(entity).remove(key(obj.getPkValue()));
        }
        return found.size();
    }

    /**
     * 存储中该实体的对象本身（不是副本），供平台内部修复数据
     */
    public static synchronized Collection<DynamicObject> stored(String entity) {
        return table(entity).values();
    }
}
