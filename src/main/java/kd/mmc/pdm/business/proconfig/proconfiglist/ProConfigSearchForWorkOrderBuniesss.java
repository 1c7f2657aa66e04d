/*
 * Takes a work-order request whose configCodeList is an object keyed by config code ID and passes
 * those keys to ProductConifgListBusiness.getConfigBom, which builds the same answer as for a
 * plain request. The values under those keys are never read. Parse problems and a missing list
 * return a failure JSON.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description: 工单取配置BOM
 */
public class ProConfigSearchForWorkOrderBuniesss {

    private static final ProConfigSearchForWorkOrderBuniesss INSTANCE = new ProConfigSearchForWorkOrderBuniesss();

    private ProConfigSearchForWorkOrderBuniesss() {
    }

    public static ProConfigSearchForWorkOrderBuniesss getInstance() {
        return INSTANCE;
    }

    /**
     * 工单所需的配置BOM，请求同 ProductConifgListBusiness.getProdConfigListByFeature，
     * 但 configCodeList 为 {配置编码ID: 工艺路线ID}，配置编码为其键
     * @return success 及 data：配置编码ID -> 配置BOM的行；参数不正确时 success 为 false，msg 为原因
     */
    public JSONObject getConfigBomForWorkOrder(String params) {
        JSONObject request;
        JSONObject codes;
        try {
            request = JSONObject.parseObject(params);
            // Reading the list inside the try means any runtime error while reading it gets the
            // same message as a parse error.
            codes = request == null ? null : request.getJSONObject("configCodeList");
        } catch (RuntimeException e) {
            return ProductConifgListBusiness.fail(new JSONObject(), ResManager.loadKDString("参数不是合法的JSON：", "ProConfigSearchForWorkOrderBuniesss_0", "mmc-pdm-mservice") + e.getMessage());
        }
        if (codes == null) {
            return ProductConifgListBusiness.fail(new JSONObject(), ResManager.loadKDString("参数缺少配置编码。", "ProConfigSearchForWorkOrderBuniesss_1", "mmc-pdm-mservice"));
        }
        // The whole request is passed on, so searchTime, num, bomId and the other fields are read
        // from this same object.
        return ProductConifgListBusiness.getConfigBom(request, codes.keySet());
    }
}
