package kd.mmc.pdm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.PdmTestSupport;

/**
 * 作业 7a-7f：产品配置清单
 */
public class ProConifgListQueryHelperServiceTest extends PdmTestSupport {

    private final ProConifgListQueryHelperService service = service("ProConifgListQueryHelperService");

    private final DynamicObject color = save("pdm_feature", "number", "COLOR", "pricerelation", true);
    private final DynamicObject size = save("pdm_feature", "number", "SIZE", "pricerelation", false);

    private DynamicObject configCode(DynamicObject material, String colorValue, String sizeValue) {
        DynamicObject code = newObj("pdm_configuredcode", "number", "CC-" + colorValue, "material", material);
        addRow(code, "entryentity", "feature", color, "featurevalue", colorValue);
        addRow(code, "entryentity", "feature", size, "featurevalue", sizeValue);
        SaveServiceHelper.save(new DynamicObject[] {code});
        return code;
    }

    private String request(DynamicObject material, DynamicObject feature, String value) {
        JSONObject features = new JSONObject();
        features.put(String.valueOf(feature.getPkValue()), value);
        JSONObject request = new JSONObject();
        request.put("material", material.getPkValue());
        request.put("features", features);
        return request.toJSONString();
    }

    @Test
    public void configListAndPriceFeatureListByConfiguredCode() {
        DynamicObject code = configCode(save("bd_material"), "red", "big");
        JSONObject lists = service.getJsonProductListByConfigId(Arrays.asList(code.getLong("id"), 987654321L));
        assertEquals(Collections.singleton(String.valueOf(code.getPkValue())), lists.keySet());
        JSONArray list = lists.getJSONArray(String.valueOf(code.getPkValue()));
        assertEquals(2, list.size());
        assertEquals("SIZE", list.getJSONObject(1).getString("featurenumber"));
        assertEquals("big", list.getJSONObject(1).getString("value"));

        Map<String, Object> priced = service.getJsonProdConfigFeatureList(true, Collections.singletonList(code.getLong("id")));
        JSONArray pricedList = (JSONArray) priced.get(String.valueOf(code.getPkValue()));
        assertEquals(1, pricedList.size());
        assertEquals("red", pricedList.getJSONObject(0).getString("value"));
        assertEquals(2, ((JSONArray) service.getJsonProdConfigFeatureList(false, Collections.singletonList(code.getLong("id")))
                .get(String.valueOf(code.getPkValue()))).size());
    }

    @Test
    public void configuredCodesByFeature() {
        DynamicObject material = save("bd_material");
        DynamicObject red = configCode(material, "red", "big");
        configCode(material, "blue", "big");
        configCode(save("bd_material"), "red", "big");
        JSONObject data = service.getProdConfigListByFeature(request(material, color, "red")).getJSONObject("data");
        assertEquals(Collections.singleton(String.valueOf(red.getPkValue())), data.keySet());
        assertEquals("CC-red", data.getJSONObject(String.valueOf(red.getPkValue())).getString("number"));
        assertEquals(2, service.getProdConfigListByFeature(request(material, size, "big")).getJSONObject("data").size());
        JSONObject none = service.getProdConfigListByFeature(request(material, color, "green"));
        assertTrue(none.getBooleanValue("success"));
        assertTrue(none.getJSONObject("data").isEmpty());
    }

    @Test
    public void configBomForWorkOrder() {
        DynamicObject material = save("bd_material");
        DynamicObject red = configCode(material, "red", "big");
        DynamicObject blue = configCode(material, "blue", "big");
        for (DynamicObject code : new DynamicObject[] {red, blue}) {
            DynamicObject bom = newObj("pdm_mftbom", "number", "CBOM-" + code.getString("number"), "material", material,
                    "createorg", 9L, "configuredcode", code);
            addRow(bom, "entry", "entrymaterialid", save("bd_material"), "entryqtynumerator", 2,
                    "entryvaliddate", date(2020, 1, 1), "entryinvaliddate", date(2030, 1, 1));
            SaveServiceHelper.save(new DynamicObject[] {bom});
        }
        JSONObject result = service.getConfigBomForWorkOrder("{\"configuredcode\":" + blue.getPkValue() + ",\"org\":9,\"date\":\"2025-06-01\"}");
        assertTrue(result.getBooleanValue("success"));
        assertEquals("CBOM-CC-blue", result.getJSONObject("bom").getString("number"));
        assertEquals(2, result.getJSONArray("entries").getJSONObject(0).getIntValue("entryqtynumerator"));
        assertFalse(service.getConfigBomForWorkOrder("{\"configuredcode\":" + blue.getPkValue() + ",\"org\":9,\"date\":\"2031-06-01\"}")
                .getBooleanValue("success"));
    }

    @Test
    public void batchIsAnsweredFromCacheUntilCleared() {
        DynamicObject material = save("bd_material");
        configCode(material, "red", "big");
        String batch = "[" + request(material, size, "big") + "," + request(material, color, "red") + "]";
        JSONArray first = service.getBatchProdConfigListByFeature(batch).getJSONArray("data");
        assertEquals(2, first.size());
        assertEquals(1, first.getJSONObject(0).getJSONObject("data").size());

        configCode(material, "blue", "big");
        assertEquals(1, service.getBatchProdConfigListByFeature(batch).getJSONArray("data").getJSONObject(0).getJSONObject("data").size());
        service.clearConfigBomExpandCache("[" + request(material, size, "big") + "]");
        JSONArray recomputed = service.getBatchProdConfigListByFeature(batch).getJSONArray("data");
        assertEquals(2, recomputed.getJSONObject(0).getJSONObject("data").size());
        assertEquals(1, recomputed.getJSONObject(1).getJSONObject("data").size());
    }

    @Test
    public void malformedParamsFail() {
        assertFalse(service.getProdConfigListByFeature("{\"features\":{}}").getBooleanValue("success"));
        assertFalse(service.getProdConfigListByFeature("not json").getBooleanValue("success"));
        assertFalse(service.getConfigBomForWorkOrder("{\"org\":9}").getBooleanValue("success"));
        assertFalse(service.getBatchProdConfigListByFeature("{").getBooleanValue("success"));
    }
}
