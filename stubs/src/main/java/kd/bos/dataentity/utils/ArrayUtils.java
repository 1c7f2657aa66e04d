/*
 * 平台替身（stand-in for the platform）：数组工具。
 */
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;

public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * 末尾加一个元素的新数组，元素类型与原数组相同
     */
    public static Object[] add(Object[] array, Object element) {
        Object[] result = (Object[]) Array.newInstance(array.getClass().getComponentType(), array.length + 1);
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = element;
        return result;
    }
}
