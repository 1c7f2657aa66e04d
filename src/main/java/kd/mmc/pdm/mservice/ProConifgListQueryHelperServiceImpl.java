/*
 * Acts as a service facade for product-configuration lists. It holds four business objects,
 * obtained from their getInstance methods when the service is constructed, and forwards each call
 * with its arguments unchanged. Config lists by code and by feature go to
 * ProductConifgListBusiness, feature lists to ProductConifgFeatureListBusiness, work-order config
 * BOMs to ProConfigSearchForWorkOrderBuniesss, and batch lookups plus cache clearing to
 * BatchProConfigFeatureListBusiness.
 */
package kd.mmc.pdm.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.mmc.pdm.business.proconfig.proconfiglist.BatchProConfigFeatureListBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProConfigSearchForWorkOrderBuniesss;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgFeatureListBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;

public class ProConifgListQueryHelperServiceImpl implements ProConifgListQueryHelperService {
    /**
     * Resolved once per service instance at construction, and shared by the two list methods that
     * take config codes or a feature parameter string.
     */
    private ProductConifgListBusiness productConifgListBusiness = ProductConifgListBusiness.getInstance();
    private ProductConifgFeatureListBusiness featureListBusiness = ProductConifgFeatureListBusiness.getInstance();
    private ProConfigSearchForWorkOrderBuniesss workOrderBuniesss = ProConfigSearchForWorkOrderBuniesss.getInstance();
    private BatchProConfigFeatureListBusiness batchBuniesss = BatchProConfigFeatureListBusiness.getInstance();

    @Override
    public JSONObject getJsonProductListByConfigId(List<Long> configCodeList) {
        return productConifgListBusiness.getJsonProdConfigList(configCodeList);
    }

    @Override
    public Map<String, Object> getJsonProdConfigFeatureList(boolean isPricerelation, List<Long> configCodeList) {
        return featureListBusiness.getJsonProdConfigFeatureList(isPricerelation, configCodeList);
    }


    @Override
    public JSONObject getProdConfigListByFeature(String params) {
        return productConifgListBusiness.getProdConfigListByFeature(params);
    }

    @Override
    public JSONObject getConfigBomForWorkOrder(String params) {
        return workOrderBuniesss.getConfigBomForWorkOrder(params);
    }

    @Override
    public JSONObject getBatchProdConfigListByFeature(String params) {
        return batchBuniesss.getBatchProdConfigListByFeature(params);
    }

    @Override
    public void clearConfigBomExpandCache(String params) {
        // Uses the same batch business object as getBatchProdConfigListByFeature and passes params
        // straight to its clearRedisCache.
        batchBuniesss.clearRedisCache(params);
    }


}
