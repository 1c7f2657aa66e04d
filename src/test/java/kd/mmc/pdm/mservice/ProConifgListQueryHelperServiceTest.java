/*
 * Checks the product configuration service against configured codes built per test from two
 * features, COLOR (price-related) and SIZE (not). Feature-list queries take configured code ids
 * directly. Configured BOM queries take the JSON built by request over PdmTestSupport's
 * configurable BOM in org 9, and answer rows per code under data. The batch test shows that
 * answers stay cached until clearConfigBomExpandCache is called with the same batch.
 */
package kd.mmc.pdm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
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

    /**
     * pricerelation splits the features: only COLOR comes back when price-related features are
     * asked for.
     */
    private final DynamicObject color = save("pdm_feature", "number", "COLOR", "pricerelation", true);
    private final DynamicObject size = save("pdm_feature", "number", "SIZE", "pricerelation", false);

    private DynamicObject configCode(DynamicObject material, String colorValue, String sizeValue) {
        // The number is CC- plus the color value. Entries are added COLOR first, then SIZE, and
        // the list assertions depend on that order.
        DynamicObject code = newObj("pdm_configuredcode", "number", "CC-" + colorValue, "material", material);
        addRow(code, "entryentity", "feature", color, "featurevalue", colorValue);
        addRow(code, "entryentity", "feature", size, "featurevalue", sizeValue);
        SaveServiceHelper.save(new DynamicObject[] {code});
        return code;
    }

    /** BOM展开所发的请求，需求数量 3 */
    private String request(DynamicObject bom, Object configCodeList) {
        JSONObject request = new JSONObject();
        // configCodeList is a list of code ids for the BOM queries and a code-to-route map for the
        // work order query. org 9 matches the BOM built with configurableBom(9L, ...).
        request.put("searchTime", date(2025, 6, 1));
        request.put("configCodeList", configCodeList);
        request.put("matId", bom.getLong("materialid"));
        request.put("bomVer", 0L);
        request.put("num", 3);
        request.put("org", 9L);
        return request.toJSONString();
    }

    @Test
    public void configListAndPriceFeatureListByConfiguredCode() {
        DynamicObject code = configCode(save("bd_material"), "red", "big");
        // The unknown id 987654321 is left out of the answer entirely, so the only key is the
        // code's id as a string. Its list keeps entry order, with SIZE second.
        JSONObject lists = service.getJsonProductListByConfigId(Arrays.asList(code.getLong("id"), 987654321L));
        assertEquals(Collections.singleton(String.valueOf(code.getPkValue())), lists.keySet());
        JSONArray list = lists.getJSONArray(String.valueOf(code.getPkValue()));
        assertEquals(2, list.size());
        assertEquals("SIZE", list.getJSONObject(1).getString("featurenumber"));
        assertEquals("big", list.getJSONObject(1).getString("value"));

        // true keeps only the price-related COLOR entry, and false returns both.
        Map<String, Object> priced = service.getJsonProdConfigFeatureList(true, Collections.singletonList(code.getLong("id")));
        JSONArray pricedList = (JSONArray) priced.get(String.valueOf(code.getPkValue()));
        assertEquals(1, pricedList.size());
        assertEquals("red", pricedList.getJSONObject(0).getString("value"));
        assertEquals(2, ((JSONArray) service.getJsonProdConfigFeatureList(false, Collections.singletonList(code.getLong("id")))
                .get(String.valueOf(code.getPkValue()))).size());
    }

    @Test
    public void configBomOfConfiguredCodeForBomSearchAndWorkOrder() {
        DynamicObject bom = configurableBom(9L, color);
        DynamicObject red = configCode(bom.getDynamicObject("materialid"), "red", "big");
        String key = String.valueOf(red.getPkValue());
        // With the red code and demand 3, rows 1 (no feature) and 2 (red) apply. Row 2 uses 3/2 ×
        // 3 = 4.5, and the blue row 3 is left out.
        JSONObject data = service.getProdConfigListByFeature(request(bom, Arrays.asList(red.getPkValue(), 987654321L))).getJSONObject("data");
        JSONArray rows = data.getJSONArray(key);
        assertEquals(2, rows.size());
        assertEquals(1, rows.getJSONObject(0).getIntValue("entrySeq"));
        assertEquals(2, rows.getJSONObject(1).getIntValue("entrySeq"));
        assertEquals(0, new BigDecimal("4.5").compareTo(rows.getJSONObject(1).getBigDecimal("commonused")));
        // Unlike the feature list, an unknown code appears here with an empty row array.
        assertTrue(data.getJSONArray("987654321").isEmpty());

        // The work order query maps each code to a route id and must return the same rows.
        JSONObject routes = new JSONObject();
        routes.put(key, 77L);
        assertEquals(rows, service.getConfigBomForWorkOrder(request(bom, routes)).getJSONObject("data").getJSONArray(key));
    }

    @Test
    public void batchIsAnsweredFromCacheUntilCleared() {
        DynamicObject bom = configurableBom(9L, color);
        // A one-request batch for the blue code gives rows 1 and 3.
        String batch = "[" + request(bom, Collections.singletonList(configCode(bom.getDynamicObject("materialid"), "blue", "big").getPkValue())) + "]";
        assertEquals(2, rowCount(service.getBatchProdConfigListByFeature(batch)));

        // A fourth row with no feature is saved, but the next batch answer still has 2 rows. Only
        // after the cache is cleared with the same batch text does the answer have 3.
        addRow(bom, "entry", "seq", 4, "entryvaliddate", date(2020, 1, 1), "entryinvaliddate", date(2030, 1, 1));
        SaveServiceHelper.save(new DynamicObject[] {bom});
        assertEquals(2, rowCount(service.getBatchProdConfigListByFeature(batch)));
        service.clearConfigBomExpandCache(batch);
        assertEquals(3, rowCount(service.getBatchProdConfigListByFeature(batch)));
    }

    private static int rowCount(JSONObject batchAnswer) {
        // Reads the first request's data and the row array of its first key; each batch here asks
        // for a single code.
        return ((JSONArray) batchAnswer.getJSONArray("data").getJSONObject(0).getJSONObject("data").values().iterator().next()).size();
    }

    @Test
    public void malformedParamsFail() {
        // Unparsable text, a request missing its fields and a truncated batch all come back with
        // success false rather than throwing.
        assertFalse(service.getProdConfigListByFeature("not json").getBooleanValue("success"));
        assertFalse(service.getProdConfigListByFeature("{\"num\":3}").getBooleanValue("success"));
        assertFalse(service.getConfigBomForWorkOrder("{\"org\":9}").getBooleanValue("success"));
        assertFalse(service.getBatchProdConfigListByFeature("{").getBooleanValue("success"));
    }
}
