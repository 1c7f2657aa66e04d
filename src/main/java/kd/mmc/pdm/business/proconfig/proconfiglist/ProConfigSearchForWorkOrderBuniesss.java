package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.fmm.business.query.helper.BomQueryHelper;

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
     * 工单所需的配置BOM：{"configuredcode":配置号ID,"org":组织ID,"date":日期}
     * @return success、bom（id、number）及 entries；参数不正确或未找到时 success 为 false，msg 为原因
     */
    public JSONObject getConfigBomForWorkOrder(String params) {
        JSONObject result = new JSONObject();
        Long configCodeId;
        Long org;
        Date date;
        try {
            JSONObject request = JSONObject.parseObject(params);
            configCodeId = request.getLong("configuredcode");
            org = request.getLong("org");
            date = request.getDate("date");
        } catch (RuntimeException e) {
            return ProductConifgListBusiness.fail(result, ResManager.loadKDString("参数不是合法的JSON：", "ProConfigSearchForWorkOrderBuniesss_0", "mmc-pdm-mservice") + e.getMessage());
        }
        if (configCodeId == null || org == null || date == null) {
            return ProductConifgListBusiness.fail(result, ResManager.loadKDString("参数缺少配置号、组织或日期。", "ProConfigSearchForWorkOrderBuniesss_1", "mmc-pdm-mservice"));
        }
        DynamicObject configCode = BusinessDataServiceHelper.loadSingle(configCodeId, "pdm_configuredcode");
        DynamicObject bom = configCode == null ? null : BomQueryHelper.getBomFromCache(configCode.getDynamicObject("material"),
                org, null, null, date, "id,number,entry", "id", null, configCodeId);
        if (bom == null) {
            return ProductConifgListBusiness.fail(result, ResManager.loadKDString("未找到配置号对应的配置BOM。", "ProConfigSearchForWorkOrderBuniesss_2", "mmc-pdm-mservice"));
        }
        JSONObject bomJson = new JSONObject();
        bomJson.put("id", bom.getPkValue());
        bomJson.put("number", bom.getString("number"));
        JSONArray entries = new JSONArray();
        for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
            JSONObject entryJson = new JSONObject();
            entryJson.put("id", entry.getPkValue());
            entryJson.put("entrymaterialid", entry.getLong("entrymaterialid"));
            entryJson.put("entryqtynumerator", entry.get("entryqtynumerator"));
            entryJson.put("entryqtydenominator", entry.get("entryqtydenominator"));
            entries.add(entryJson);
        }
        result.put("success", true);
        result.put("bom", bomJson);
        result.put("entries", entries);
        return result;
    }
}
