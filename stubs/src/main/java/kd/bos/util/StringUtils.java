/*
 * 平台替身（stand-in for the platform）：字符串工具。
 */
package kd.bos.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
