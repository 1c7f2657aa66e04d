/*
 * Tests the service that sets or clears the replacement group number and replacement plan on
 * chosen entry rows of a BOM. updateBom takes the BOM id, the entry ids, the group number, the
 * plan id and an operation type. It answers with a JSON object holding a success flag and the
 * count of rows changed. Each check reloads the BOM so it sees the stored values.
 */
package kd.mmc.pdm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.PdmTestSupport;

/**
 * 作业 9：BOM分录的替换计划
 */
public class UpdateBomReplacePlanTest extends PdmTestSupport {

    private final IUpdateBomReplacePlan service = service("UpdateBomReplacePlan");

    /**
     * Reloads the BOM by id, so the assertions read what was saved and not the in-memory copy.
     */
    private DynamicObjectCollection entries(Object bomId) {
        return BusinessDataServiceHelper.loadSingle(bomId, "pdm_mftbom").getDynamicObjectCollection("entry");
    }

    @Test
    public void setOnTwoOfThreeEntriesThenClear() {
        // All three rows start as OLD, and only rows 0 and 2 are chosen, so row 1 shows that
        // unchosen rows keep their value.
        DynamicObject bom = newObj("pdm_mftbom", "number", "R-BOM");
        for (int i = 0; i < 3; i++) {
            addRow(bom, "entry", "entryreplacegroupno", "OLD");
        }
        SaveServiceHelper.save(new DynamicObject[] {bom});
        DynamicObjectCollection rows = bom.getDynamicObjectCollection("entry");
        Set<Long> ids = new HashSet<>(Arrays.asList(rows.get(0).getLong("id"), rows.get(2).getLong("id")));

        // "set" writes group G7 and plan 900 to both chosen rows, so count is 2.
        JSONObject result = service.updateBom(bom.getLong("id"), ids, "G7", 900L, "set");
        assertTrue(result.getBooleanValue("success"));
        assertEquals(2, result.getIntValue("count"));
        DynamicObjectCollection saved = entries(bom.getPkValue());
        assertEquals("G7", saved.get(0).getString("entryreplacegroupno"));
        assertEquals(900L, saved.get(2).getLong("entryreplaceplan"));
        assertEquals("OLD", saved.get(1).getString("entryreplacegroupno"));

        // "clear" nulls both fields on the two chosen rows; the group and plan arguments are null
        // here.
        assertEquals(2, service.updateBom(bom.getLong("id"), ids, null, null, "clear").getIntValue("count"));
        saved = entries(bom.getPkValue());
        assertNull(saved.get(0).getString("entryreplacegroupno"));
        assertNull(saved.get(2).get("entryreplaceplan"));
        assertEquals("OLD", saved.get(1).getString("entryreplacegroupno"));
    }

    @Test
    public void unknownBomEmptySetOrUnknownTypeFails() {
        Set<Long> ids = Collections.singleton(1L);
        // Three cases each return success false: an unknown BOM id, an empty entry set, and the
        // operation "replace".
        assertFalse(service.updateBom(987654321L, ids, "G", 1L, "set").getBooleanValue("success"));
        DynamicObject bom = save("pdm_mftbom", "number", "R-BOM2");
        assertFalse(service.updateBom(bom.getLong("id"), Collections.<Long>emptySet(), "G", 1L, "set").getBooleanValue("success"));
        assertFalse(service.updateBom(bom.getLong("id"), ids, "G", 1L, "replace").getBooleanValue("success"));
    }
}
