/*
 * Declares product configuration list queries: feature lists per configured code, optionally only
 * the price-related ones; configured BOM rows for a feature request, singly, in a batch or for a
 * work order; and clearing of the expansion cache that the batch query answers from.
 */
package kd.mmc.pdm.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * @description: 产品配置清单查询服务接口
 */
public interface ProConifgListQueryHelperService {

    JSONObject getJsonProductListByConfigId(List<Long> configCodeList);

    Map<String, Object> getJsonProdConfigFeatureList(boolean isPricerelation, List<Long> configCodeList);

    JSONObject getProdConfigListByFeature(String params);

    JSONObject getConfigBomForWorkOrder(String params);

    JSONObject getBatchProdConfigListByFeature(String params);

    void clearConfigBomExpandCache(String params);
}
