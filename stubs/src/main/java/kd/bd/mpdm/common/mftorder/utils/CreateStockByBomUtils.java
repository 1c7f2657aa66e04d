/*
 * 替代品（replacement for the mpdm app's utility）：只有本模块调用的成员。
 */
package kd.bd.mpdm.common.mftorder.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.TreeMap;

public class CreateStockByBomUtils {

    private CreateStockByBomUtils() {
    }

    /**
     * 查询条件的键：按名称排序的 名称=值 列表，相同条件得相同的键
     */
    public static String getMulBomFilterStr(JSONObject filter) {
        return new TreeMap<>(filter).toString();
    }
}
