package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @description: 动态对象工具类
 */
public class DynamicObjUtils {

    private DynamicObjUtils() {
    }

    /**
     * 按ID取集合中的行
     * @param rows 分录集合
     * @param id 行ID
     * @return 该行，没有时为 null
     */
    public static DynamicObject getObjByID(DynamicObjectCollection rows, long id) {
        // A linear scan. With duplicate ids the first match wins, and the result is null only when
        // no row matches.
        for (DynamicObject row : rows) {
            if (row.getLong("id") == id) {
                return row;
            }
        }
        return null;
    }
}
