/*
 * 平台替身（stand-in for the platform）：业务数据对象，一个实体的属性表。
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 动态实体对象：属性名 -> 值；主键为 "id"，分录为 DynamicObjectCollection，引用其他实体为 DynamicObject。
 */
public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * A property name that was never set gives null here, whereas the platform's DynamicObject
     * throws for a name its entity type does not define.
     */
    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    /**
     * 为空时返回 0；引用对象取其主键
     */
    public long getLong(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value.toString().trim())) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    /**
     * 分录集合，首次使用时创建为空集合
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            value = new DynamicObjectCollection(name);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
