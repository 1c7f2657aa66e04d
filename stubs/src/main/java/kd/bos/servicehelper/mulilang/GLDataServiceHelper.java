/*
 * 平台替身（stand-in for the platform）：多语言数据修复。
 */
package kd.bos.servicehelper.mulilang;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.servicehelper.DataStore;

public class GLDataServiceHelper {

    private GLDataServiceHelper() {
    }

    /**
     * 该实体已存数据中这些字段（表头或分录行）的普通文本改为中文（zh_CN）多语言文本
     */
    public static void repairData(String entity, List<String> fields) {
        synchronized (DataStore.class) {
            for (DynamicObject obj : DataStore.stored(entity)) {
                repair(obj, fields);
            }
        }
    }

    private static void repair(DynamicObject obj, List<String> fields) {
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    repair(row, fields);
                }
            }
        }
        for (String field : fields) {
            Object value = obj.get(field);
            if (value instanceof String) {
                OrmLocaleValue text = new OrmLocaleValue();
                text.setItem("zh_CN", (String) value);
                obj.set(field, text);
            }
        }
    }
}
