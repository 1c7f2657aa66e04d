/*
 * Stateless helpers shared by manufacturing code: null-safe property reads, building a form show
 * parameter, copying a DataSet into fastjson objects, and BigDecimal products and quotients that
 * treat null operands as zero. No helper keeps state, so they can be called in any order.
 */
package kd.mmc.pdm.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * @description: 制造通用工具类
 */
public class MMCUtils {

    /**
     * Private so the static helpers are never instantiated.
     */
    private MMCUtils() {
    }

    /**
     * 取对象的属性值
     * @param obj 对象，为空时返回 null
     * @param key 属性
     */
    public static Object getDynamicObjectData(DynamicObject obj, String key) {
        return obj == null ? null : obj.get(key);
    }

    /**
     * 创建界面显示参数
     * @param formId 界面标识
     * @param showType 打开方式
     * @param params 自定义参数
     * @param other 调用方均传 null，不使用
     */
    public static FormShowParameter createFormShowParameter(String formId, ShowType showType, Map<String, Object> params, Object other) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setShowType(showType);
        parameter.setCustomParams(params);
        return parameter;
    }

    /**
     * 数据集的各行：列名 -> 值
     */
    public static JSONArray parseToJSONArray(DataSet set) {
        JSONArray array = new JSONArray();
        // Column names are read once from the row metadata. Each row becomes one JSONObject keyed
        // by those names, added in the set's order, and rows are consumed from the set until
        // hasNext is false.
        String[] names = set.getRowMeta().getFieldNames();
        while (set.hasNext()) {
            Row row = set.next();
            JSONObject obj = new JSONObject();
            for (String name : names) {
                obj.put(name, row.get(name));
            }
            array.add(obj);
        }
        return array;
    }

    /**
     * a * b，空值按 0
     */
    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        // Example: multiply(null, 5) is 0 × 5 = 0. The result's scale is the sum of the operands'
        // scales.
        return (a == null ? BigDecimal.ZERO : a).multiply(b == null ? BigDecimal.ZERO : b);
    }

    /**
     * a * b / c，空值按 0，保留 10 位小数（四舍五入）
     */
    public static BigDecimal multiplyAndDivide(BigDecimal a, BigDecimal b, BigDecimal c) {
        // Example: 3 × 1 / 2 gives 1.5000000000 at scale 10. A null or zero c reaches divide as
        // zero, which BigDecimal rejects with ArithmeticException.
        return multiply(a, b).divide(c == null ? BigDecimal.ZERO : c, 10, RoundingMode.HALF_UP);
    }
}
