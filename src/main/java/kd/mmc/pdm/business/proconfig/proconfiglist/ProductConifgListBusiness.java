package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description: 产品配置清单。配置号（pdm_configuredcode：number、material，分录 entryentity：feature 特征、featurevalue 特征值）
 * 是可配置产品的一种配置，其配置清单即各分录的特征与特征值
 */
public class ProductConifgListBusiness {

    private static final ProductConifgListBusiness INSTANCE = new ProductConifgListBusiness();

    private ProductConifgListBusiness() {
    }

    public static ProductConifgListBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * 配置号的配置清单：[{feature, featurenumber, value}]
     * @param pricerelationOnly 为 true 时只取与价格相关（pricerelation）的特征
     */
    static JSONArray getConfigList(DynamicObject configCode, boolean pricerelationOnly) {
        JSONArray list = new JSONArray();
        for (DynamicObject entry : configCode.getDynamicObjectCollection("entryentity")) {
            DynamicObject feature = entry.getDynamicObject("feature");
            if (feature == null || (pricerelationOnly && !Boolean.TRUE.equals(feature.get("pricerelation")))) {
                continue;
            }
            JSONObject row = new JSONObject();
            row.put("feature", feature.getPkValue());
            row.put("featurenumber", feature.getString("number"));
            row.put("value", entry.getString("featurevalue"));
            list.add(row);
        }
        return list;
    }

    /**
     * 配置号ID -> 配置清单，不存在的配置号不返回
     */
    static JSONObject getConfigLists(List<Long> configCodeList, boolean pricerelationOnly) {
        JSONObject result = new JSONObject();
        Map<Object, DynamicObject> codes = BusinessDataServiceHelper.loadFromCache(configCodeList.toArray(), "pdm_configuredcode");
        for (Map.Entry<Object, DynamicObject> code : codes.entrySet()) {
            result.put(String.valueOf(code.getKey()), getConfigList(code.getValue(), pricerelationOnly));
        }
        return result;
    }

    /**
     * 根据配置号取配置清单
     */
    public JSONObject getJsonProdConfigList(List<Long> configCodeList) {
        return getConfigLists(configCodeList, false);
    }

    /**
     * 根据特征取配置号：{"material":物料ID,"features":{"特征ID":"特征值"}}
     * @return success 及 data：配置号ID -> {number, list}；参数不正确时 success 为 false，msg 为原因
     */
    public JSONObject getProdConfigListByFeature(String params) {
        JSONObject result = new JSONObject();
        JSONObject request;
        JSONObject features;
        try {
            request = JSONObject.parseObject(params);
            features = request.getJSONObject("features");
        } catch (RuntimeException e) {
            return fail(result, ResManager.loadKDString("参数不是合法的JSON：", "ProductConifgListBusiness_0", "mmc-pdm-mservice") + e.getMessage());
        }
        if (request.getLong("material") == null || features == null) {
            return fail(result, ResManager.loadKDString("参数缺少物料或特征。", "ProductConifgListBusiness_1", "mmc-pdm-mservice"));
        }
        JSONObject data = new JSONObject();
        DynamicObject[] codes = BusinessDataServiceHelper.load("pdm_configuredcode", "id,number,entryentity",
                new QFilter[] {new QFilter("material", QCP.equals, request.getLong("material"))});
        for (DynamicObject code : codes) {
            JSONArray list = getConfigList(code, false);
            if (matches(list, features)) {
                JSONObject codeJson = new JSONObject();
                codeJson.put("number", code.getString("number"));
                codeJson.put("list", list);
                data.put(String.valueOf(code.getPkValue()), codeJson);
            }
        }
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    /**
     * 每个所给特征都有一行特征值相同
     */
    private boolean matches(JSONArray list, JSONObject features) {
        for (Map.Entry<String, Object> feature : features.entrySet()) {
            boolean found = false;
            for (int i = 0; i < list.size() && !found; i++) {
                JSONObject row = list.getJSONObject(i);
                found = feature.getKey().equals(String.valueOf(row.get("feature")))
                        && String.valueOf(feature.getValue()).equals(row.getString("value"));
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    static JSONObject fail(JSONObject result, String msg) {
        result.put("success", false);
        result.put("msg", msg);
        return result;
    }
}
