/*
 * Turns a product-configuration answer into a DataSet laid out by the caller's rowMeta. Only the
 * row list stored under the given config code id in answer.data is read. Each output row takes
 * rowMeta's field names in order, and a name missing from the JSON row becomes null.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

/**
 * @description: 产品配置所得的配置BOM转为BOM展开的数据集
 */
public class BOMReportFromProConfigBusiness {

    /**
     * @param option 调用方均传 ""，不使用
     */
    public BOMReportFromProConfigBusiness(String option) {
    }

    /**
     * @param answer 产品配置的结果：success 及 data（配置编码ID -> 行）
     * @return 该配置编码的各行，列为 rowMeta 的列（行中没有的为空）；answer 不成功时无行
     */
    public DataSet parseToDataSetFromJson(RowMeta rowMeta, JSONObject answer, long configCodeId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // JSON keys are text, so the id is looked up as a string; for example, 1001 becomes
        // "1001". An unsuccessful answer, or one with no list under that key, yields zero rows.
        JSONArray data = answer.getBooleanValue("success") ? answer.getJSONObject("data").getJSONArray(String.valueOf(configCodeId)) : null;
        // The null check in the loop condition also covers the case where no list was found.
        for (int i = 0; data != null && i < data.size(); i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String name : rowMeta.getFieldNames()) {
                row.put(name, data.getJSONObject(i).get(name));
            }
            rows.add(row);
        }
        return new DataSet(rowMeta, rows);
    }
}
