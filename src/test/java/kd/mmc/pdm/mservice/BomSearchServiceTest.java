/*
 * Checks the BOM search service against a small multi-level structure. Each search answers a JSON
 * array whose first result names a key in the distributed cache that holds the rows; cachedRows
 * reads those rows and checks them against the reported count. column turns one field of those
 * rows into comparable strings.
 */
package kd.mmc.pdm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.PdmTestSupport;

/**
 * 作业 17-19：BOM正查、多类型展开、逆查
 */
public class BomSearchServiceTest extends PdmTestSupport {

    static {
        // Saved once when the class loads. It allows BOM type 10 in all three type lists, which is
        // the type every BOM here is created with.
        save("mpdm_bomexpandconfig", "number", "PP01", "status", "C", "enable", "1", "probomtype", Collections.singletonList(10L),
                "superbomtype", Collections.singletonList(10L), "orderbomtype", Collections.singletonList(10L));
    }

    /**
     * JUnit makes a new instance for each test, so these fields and the initializer below give
     * each test its own org, materials and BOMs.
     */
    private final IBomSearchService service = service("BomSearchService");
    private final DynamicObject org = save("bos_org");
    private final DynamicObject a = save("bd_material", "number", "A");
    private final DynamicObject b = save("bd_material", "number", "B", "ispurchase", true);
    private final DynamicObject c = save("bd_material", "number", "C");
    private final DynamicObject t = save("bd_material", "number", "T");
    /** T: A 2，C 1（跳层）；A: B 3（固定用量）；B（外购）: C 1/2 */
    private final DynamicObject top = bom(t, new Object[] {"entrymaterialid", a, "entryqtynumerator", 2},
            new Object[] {"entrymaterialid", c, "entryqtynumerator", 1, "entryisjumplevel", true});

    {
        // Runs after the field initializers above, so org and T's BOM already exist when A's and
        // B's BOMs are built.
        bom(a, new Object[] {"entrymaterialid", b, "entryqtynumerator", 3, "entryqtytype", "B"});
        bom(b, new Object[] {"entrymaterialid", c, "entryqtynumerator", 1, "entryqtydenominator", 2});
    }

    private DynamicObject bom(DynamicObject material, Object[]... entries) {
        // Every row gets a seq counting from 1 and a validity window that covers the search dates
        // used below. Each entries array then sets or overrides that row's own properties.
        DynamicObject bom = newObj("pdm_mftbom", "materialid", material, "type", 10L, "createorg", org, "status", "C", "enable", "1");
        for (int i = 0; i < entries.length; i++) {
            setAll(addRow(bom, "entry", "seq", i + 1, "entryvaliddate", date(2020, 1, 1), "entryinvaliddate", date(2030, 1, 1)), entries[i]);
        }
        SaveServiceHelper.save(new DynamicObject[] {bom});
        return bom;
    }

    /** 唯一一个结果；成功时为缓存中的行 */
    private static JSONArray cachedRows(String answer) {
        // Only the first result is read, and a failure shows its msg in the assertion.
        JSONObject result = JSONArray.parseArray(answer).getJSONObject(0);
        assertTrue(result.getString("msg"), result.getBooleanValue("success"));
        JSONArray rows = JSONArray.parseArray(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch")
                .get(result.getString("dataKey")));
        assertEquals(rows.size(), result.getIntValue("count"));
        return rows;
    }

    private static List<String> column(JSONArray rows, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Object value = rows.getJSONObject(i).get(name);
            // BigDecimal values are stripped of trailing zeros and printed plain, so 4.0000 reads
            // as 4 and 1.50 as 1.5. Anything else goes through String.valueOf, so null reads as
            // null.
            values.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value));
        }
        return values;
    }

    private String filter(DynamicObject material, String showtype, Object... more) {
        // Wraps one filter object in a JSON array string. num 2 is the demand, and more adds name
        // and value pairs such as configcode.
        JSONObject filter = new JSONObject();
        filter.put("materialid", material.getPkValue());
        filter.put("org", org.getPkValue());
        filter.put("searchDate", "2025-06-01");
        filter.put("num", 2);
        filter.put("showtype", showtype);
        for (int i = 0; i < more.length; i += 2) {
            filter.put((String) more[i], more[i + 1]);
        }
        return "[" + filter + "]";
    }

    @Test
    public void allLevelForwardSearchCachesAllLevelsWithoutExpandingBoughtInMaterials() {
        // Trace with demand 2: A is 2×2 = 4 at level 1, and B under A stays 3 because its quantity
        // is fixed. The jump-level C under T is 1×2 = 2 at level 1. B is bought in, so its C is
        // not expanded. Rows come depth-first: A, B, C.
        JSONArray rows = cachedRows(service.allLevelForwardSearch("[{\"id\":" + top.getPkValue() + ",\"time\":\"2025-06-01\",\"num\":2}]"));
        assertEquals(Arrays.asList("1", "2", "1"), column(rows, "level"));
        // Both sides go through toString, so the Long ids compare equal to their string forms.
        assertEquals(Arrays.asList(a.getPkValue(), b.getPkValue(), c.getPkValue()).toString(), column(rows, "entrymaterialId").toString());
        assertEquals(Arrays.asList("4", "3", "2"), column(rows, "commonused"));
        assertEquals(Arrays.asList("2", "3", "1"), column(rows, "entryunitqty"));
        // An id with no BOM gives an empty array instead of a cached result.
        assertEquals("[]", service.allLevelForwardSearch("[{\"id\":1,\"time\":\"2025-06-01\",\"num\":2}]"));
    }

    @Test
    public void bomExpandForMulTypeDropsJumpLevelRowsOrSumsByMaterial() {
        // Showtype D drops the jump-level C under T and does expand bought-in B. Its C is 3 × 1/2
        // = 1.5 at level 3, flagged parentfxd 1 and carrying entryqtytype B beneath the
        // fixed-quantity B row.
        JSONArray rows = cachedRows(service.bomExpandForMulType(filter(t, "D")));
        assertEquals(Arrays.asList("1", "2", "3"), column(rows, "level"));
        assertEquals(Arrays.asList("0", "0", "1"), column(rows, "parentfxd"));
        assertEquals(Arrays.asList("4", "3", "1.5"), column(rows, "commonused"));
        assertEquals(Arrays.asList("2", "3", "3"), column(rows, "entryunitqty"));
        assertEquals("B", rows.getJSONObject(2).getString("entryqtytype"));

        // Showtype B sums by material instead and keeps the jump-level C: 2 + 1.5 = 3.5.
        JSONArray summed = cachedRows(service.bomExpandForMulType(filter(t, "B")));
        assertEquals(Arrays.asList(a.getPkValue(), b.getPkValue(), c.getPkValue()).toString(), column(summed, "entrymaterialId").toString());
        assertEquals(Arrays.asList("4", "3", "3.5"), column(summed, "commonused"));
    }

    @Test
    public void bomExpandForMulTypeTakesConfiguredBomFromProductConfiguration() {
        // The configured code picks blue, so with demand 2 rows 1 (no feature) and 3 (blue)
        // remain, each 3/2 × 2 = 3; red row 2 is dropped.
        DynamicObject color = save("pdm_feature", "number", "COLOR");
        DynamicObject material = configurableBom(org, color).getDynamicObject("materialid");
        DynamicObject code = newObj("pdm_configuredcode", "material", material);
        addRow(code, "entryentity", "feature", color, "featurevalue", "blue");
        SaveServiceHelper.save(new DynamicObject[] {code});
        JSONArray rows = cachedRows(service.bomExpandForMulType(filter(material, "D", "configcode", code.getPkValue())));
        assertEquals(Arrays.asList("1", "3"), column(rows, "entrySeq"));
        assertEquals(Arrays.asList("3", "3"), column(rows, "commonused"));

        // With neither a material nor a BOM id, the call fails with the message below.
        JSONObject missing = JSONArray.parseArray(service.bomExpandForMulType("[{\"org\":1,\"searchDate\":\"2025-06-01\"}]")).getJSONObject(0);
        assertFalse(missing.getBooleanValue("success"));
        assertEquals("查询条件缺失，请检查物料、BOMID、BOM展开设置。", missing.getString("msg"));
    }

    @Test
    public void allLevelBackForwardSearchAnswersEmpty() {
        // A backward search for C with these parameters is expected to answer an empty array.
        assertEquals("[]", service.allLevelBackForwardSearch("[{\"material\":" + c.getPkValue() + ",\"bomType\":10,\"time\":\"2025-06-01\","
                + "\"num\":1,\"createOrg\":" + org.getPkValue() + ",\"replaceno\":5,\"version\":6}]"));
    }
}
