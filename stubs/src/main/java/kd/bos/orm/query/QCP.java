/*
 * 平台替身（stand-in for the platform）：过滤条件比较符。
 */
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String less_equals = "<=";
    public static final String large_equals = ">=";

    private QCP() {
    }
}
