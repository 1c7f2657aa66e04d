/*
 * Tests the query services for manufacturing BOMs, production versions, process routes and
 * route-material records; each service is fetched by name through the support class. Every test
 * saves its own records, then calls each lookup form of a service: by material with narrowing
 * arguments, by a set of ids, by one id, and by a filter array. Each test checks which record
 * comes back, or that none does. The id 987654321L never comes from a save in these tests, so set
 * lookups are expected to leave it out of their maps. The BOM test also checks that the date is
 * matched against entry rows, so a date between two rows finds nothing.
 */
package kd.mmc.pdm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.PdmTestSupport;

/**
 * 作业 1-4：BOM、生产版本、工艺路线、工艺路线物料清单的查询服务
 */
public class QueryHelperServicesTest extends PdmTestSupport {

    /**
     * Builds a BOM under create org 1 and gives it one entry row valid from 2020-01-01 to
     * 2030-01-01, then saves it. The trailing pairs in more are applied after the fixed fields, so
     * callers can add auxproperty or configuredcode. The 2025 queries match only because they fall
     * inside this window, and the 2031 query misses because it falls outside it.
     */
    private DynamicObject bom(DynamicObject material, DynamicObject version, long type, String number, Object... more) {
        DynamicObject bom = newObj("pdm_mftbom", "material", material, "createorg", 1L, "version", version, "type", type, "number", number);
        setAll(bom, more);
        addRow(bom, "entry", "entryvaliddate", date(2020, 1, 1), "entryinvaliddate", date(2030, 1, 1));
        SaveServiceHelper.save(new DynamicObject[] {bom});
        return bom;
    }

    @Test
    public void bomQueryNarrowsByVersionTypeTimeAuxpropertyAndConfiguredCode() {
        IBomQueryHelperService service = service("BomQueryHelperService");
        DynamicObject material = save("bd_materialmftinfo", "number", "Q-M1");
        DynamicObject v1 = save("pdm_manuversion", "number", "V1");
        DynamicObject v2 = save("pdm_manuversion", "number", "V2");
        DynamicObject aux = save("bd_auxproperty", "number", "AX");
        // bomA is the only BOM with type 10 on v1, and the only one with an aux property and
        // configured code 500. bomC is also on v1, but its type is 20, so the type set {10}
        // excludes it.
        DynamicObject bomA = bom(material, v1, 10L, "Q-BOM-A", "auxproperty", aux, "configuredcode", 500L);
        DynamicObject bomB = bom(material, v2, 10L, "Q-BOM-B");
        bom(material, v1, 20L, "Q-BOM-C");
        HashSet<Long> types = new HashSet<>(Collections.singleton(10L));

        // With version v1 and type 10, only Q-BOM-A qualifies, so the sort order has no effect
        // here.
        assertEquals("Q-BOM-A", service.queryBomCacheByMaterial(material, 1L, v1, types, date(2025, 1, 1), "id", "number").getString("number"));
        // A null version lets both type-10 BOMs, A and B, qualify. The expected Q-BOM-B shows that
        // the "number desc" order picks the single record returned.
        assertEquals("Q-BOM-B", service.queryBomCacheByMaterial(material, 1L, null, types, date(2025, 1, 1), "id", "number desc").getString("number"));
        // 2031-01-01 is past every entry's invalid date of 2030-01-01, so nothing matches.
        assertNull(service.queryBomCacheByMaterial(material, 1L, v1, types, date(2031, 1, 1), "id", "number"));
        // Org 2 differs from create org 1 on every saved BOM, so the result is null.
        assertNull(service.queryBomCacheByMaterial(material, 2L, v1, types, date(2025, 1, 1), "id", "number"));
        // Passing aux narrows the result to A even under "number desc", which would otherwise
        // return B.
        assertEquals("Q-BOM-A", service.queryBomCacheByMaterial(material, 1L, null, types, date(2025, 1, 1), "id", "number desc", aux).getString("number"));
        // The configured code 501 differs from bomA's 500, so the otherwise matching BOM is
        // rejected.
        assertNull(service.queryBomCacheByMaterial(material, 1L, null, types, date(2025, 1, 1), "id", "number", aux, 501L));
        assertEquals("Q-BOM-A", service.queryBomCacheByMaterial(material, 1L, null, types, date(2025, 1, 1), "id", "number", aux, 500L).getString("number"));

        // The result map is keyed by primary key, and only the saved BOM's key is expected in it.
        Map<Object, DynamicObject> bySet = service.queryBomCacheBySet(new HashSet<>(Arrays.asList(bomA.getPkValue(), 987654321L)));
        assertEquals(Collections.singleton(bomA.getPkValue()), bySet.keySet());
        assertEquals("Q-BOM-B", service.queryBomCacheById(bomB.getPkValue()).getString("number"));
        assertEquals(bomB.getPkValue(), service.queryBomCacheByQFilter(new QFilter("number", "=", "Q-BOM-B").toArray()).getPkValue());
        // Entry rows are looked up by entry id rather than BOM id, and each row comes back with
        // its own valid date.
        long entryId = bomA.getDynamicObjectCollection("entry").get(0).getLong("id");
        Map<Long, DynamicObject> entries = service.queryBomEntryBySet(new HashSet<>(Arrays.asList(entryId, 987654321L)));
        assertEquals(date(2020, 1, 1), entries.get(entryId).get("entryvaliddate"));
        assertEquals(1, entries.size());

        // gapBom has no version and two entry rows, one for 2021 and one for 2024. Because types
        // is null, only the date decides the match. 2023-06-01 falls between the rows and finds
        // nothing; 2024-06-01 falls inside the second row and finds the BOM.
        DynamicObject gapMaterial = save("bd_materialmftinfo", "number", "Q-M3");
        DynamicObject gapBom = newObj("pdm_mftbom", "material", gapMaterial, "createorg", 1L, "type", 10L);
        addRow(gapBom, "entry", "entryvaliddate", date(2021, 1, 1), "entryinvaliddate", date(2021, 12, 31));
        addRow(gapBom, "entry", "entryvaliddate", date(2024, 1, 1), "entryinvaliddate", date(2024, 12, 31));
        SaveServiceHelper.save(new DynamicObject[] {gapBom});
        assertNull(service.queryBomCacheByMaterial(gapMaterial, 1L, null, null, date(2023, 6, 1), "id", "number"));
        assertEquals(gapBom.getPkValue(), service.queryBomCacheByMaterial(gapMaterial, 1L, null, null, date(2024, 6, 1), "id", "number").getPkValue());
    }

    @Test
    public void manuVersionQuery() {
        IManuVersionQueryHelperService service = service("ManuVersionQueryHelperService");
        DynamicObject version = save("pdm_manuversion", "number", "Q-MV1");
        // Two ids go in, but only the saved version comes out.
        assertEquals(1, service.queryManuVersionCacheBySet(new HashSet<>(Arrays.asList(version.getPkValue(), 987654321L))).size());
        assertEquals("Q-MV1", service.queryManuVersionCacheById(version.getPkValue()).getString("number"));
        assertNull(service.queryManuVersionCacheById(987654321L));
        assertEquals(version.getPkValue(), service.queryManuVersionCacheByQFilter(new QFilter("number", "=", "Q-MV1").toArray()).getPkValue());
    }

    @Test
    public void processRouteQueryByMaterialAndOrg() {
        IProcessRouteQueryHelperService service = service("ProcessRouteQueryHelperService");
        DynamicObject material = save("bd_materialmftinfo", "number", "Q-M2");
        DynamicObject org = save("bos_org", "number", "Q-ORG1");
        DynamicObject otherOrg = save("bos_org", "number", "Q-ORG2");
        // The route is saved under org, so asking with otherOrg for the same material must give
        // null.
        DynamicObject route = save("pdm_route", "number", "Q-R1", "material", material, "createorg", org);
        assertEquals(route.getPkValue(), service.queryProcessRouteCacheByMaterial(material, org).getPkValue());
        assertNull(service.queryProcessRouteCacheByMaterial(material, otherOrg));
        assertEquals(1, service.queryProcessRouteCacheBySet(Collections.singleton(route.getPkValue())).size());
        assertEquals("Q-R1", service.queryProcessRouteCacheById(route.getPkValue()).getString("number"));
        // The filter reaches through the material reference to its number.
        assertEquals(route.getPkValue(), service.queryProcessRouteCacheByQFilter(new QFilter("material.number", "=", "Q-M2").toArray()).getPkValue());
    }

    @Test
    public void routeMaterialQueryByBomAndRoute() {
        IRouteMaterialQueryHelperService service = service("RouteMaterialQueryHelperService");
        DynamicObject dtb = save("pdm_promaterdtb", "number", "Q-D1", "bom", 71L, "route", 72L);
        // The match needs both the BOM id 71 and the route id 72; changing the route to 73 gives
        // null.
        assertEquals(dtb.getPkValue(), service.queryRouteMaterialCacheByBom(71L, 72L).getPkValue());
        assertNull(service.queryRouteMaterialCacheByBom(71L, 73L));
        assertEquals(1, service.queryRouteMaterialCacheBySet(new HashSet<>(Arrays.asList(dtb.getPkValue(), 987654321L))).size());
        assertEquals("Q-D1", service.queryRouteMaterialCacheById(dtb.getPkValue()).getString("number"));
        assertEquals(dtb.getPkValue(), service.queryRouteMaterialCacheByQFilter(new QFilter("number", "=", "Q-D1").toArray()).getPkValue());
    }
}
