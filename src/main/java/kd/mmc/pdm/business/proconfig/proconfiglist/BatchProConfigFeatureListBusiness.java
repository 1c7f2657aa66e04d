/*
 * Answers a JSON array of configuration BOM requests with one result per request, in the same
 * order, and caches each result in a shared distributed region using the timeout 600. The cache
 * key is the request re-serialized with its map fields sorted, so requests that differ only in key
 * order share one entry. On a miss, the result is computed by ProductConifgListBusiness with the
 * key as its parameter text and then cached, including failure results. clearRedisCache removes
 * entries built with the same keys.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;

/**
 * @description: 批量取配置编码的配置BOM（请求同 ProductConifgListBusiness.getProdConfigListByFeature），结果按请求存于分布式缓存
 */
public class BatchProConfigFeatureListBusiness {

    private static final BatchProConfigFeatureListBusiness INSTANCE = new BatchProConfigFeatureListBusiness();
    private static final String CACHE_REGION = "mmc-pdm-proconfig";
    private static final int CACHE_TIMEOUT = 600;

    private BatchProConfigFeatureListBusiness() {
    }

    public static BatchProConfigFeatureListBusiness getInstance() {
        return INSTANCE;
    }

    private DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION);
    }

    /**
     * 请求的缓存键：键排序后的请求JSON
     */
    private String getCacheKey(Object request) {
        // For example, {"b":1,"a":2} and {"a":2,"b":1} give the same key.
        return JSON.toJSONString(request, SerializerFeature.MapSortField);
    }

    /**
     * 批量取配置BOM，参数为单个请求的JSON数组；每个请求一个结果，有缓存时取缓存
     * @return success 及 data（各请求的结果）；参数不正确时 success 为 false，msg 为原因
     */
    public JSONObject getBatchProdConfigListByFeature(String params) {
        JSONObject result = new JSONObject();
        JSONArray requests;
        try {
            requests = JSONArray.parseArray(params);
        } catch (RuntimeException e) {
            return ProductConifgListBusiness.fail(result, ResManager.loadKDString("参数不是合法的JSON数组：", "BatchProConfigFeatureListBusiness_0", "mmc-pdm-mservice") + e.getMessage());
        }
        // fastjson returns null for null or blank text, so this check catches empty parameters.
        if (requests == null) {
            return ProductConifgListBusiness.fail(result, ResManager.loadKDString("参数为空。", "BatchProConfigFeatureListBusiness_1", "mmc-pdm-mservice"));
        }
        DistributeSessionlessCache cache = getCache();
        JSONArray data = new JSONArray();
        for (Object request : requests) {
            String key = getCacheKey(request);
            String cached = cache.get(key);
            JSONObject answer;
            if (cached != null) {
                answer = JSONObject.parseObject(cached);
            } else {
                // The key text is also used as the parameter, so the result cached under a key is
                // computed from exactly that text.
                answer = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(key);
                // Failure answers are cached too, so a failing request returns the same cached
                // answer until the entry expires or is cleared.
                cache.put(key, answer.toJSONString(), CACHE_TIMEOUT);
            }
            data.add(answer);
        }
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    /**
     * 清除参数中各请求的缓存结果
     */
    public void clearRedisCache(String params) {
        DistributeSessionlessCache cache = getCache();
        // Unlike the getter, invalid JSON here is not turned into a message; the parse exception
        // propagates to the caller.
        for (Object request : JSONArray.parseArray(params)) {
            cache.remove(getCacheKey(request));
        }
    }
}
