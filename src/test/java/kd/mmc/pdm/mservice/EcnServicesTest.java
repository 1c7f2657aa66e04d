/*
 * Checks ECN creation and ECN estimation through ServiceFactory. createBill is fed JSON messages,
 * and its results are checked against the saved pdm_eco, pdm_ecobom and pdm_ecoroute records. A
 * message that fails validation must leave the record counts unchanged. The estimate tests save a
 * plan with two entries, start a run, and read the run log status and each entry's result.
 */
package kd.mmc.pdm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.PdmTestSupport;

/**
 * 作业 5、6：ECN及子变更单创建，ECN评估
 */
public class EcnServicesTest extends PdmTestSupport {

    private int count(String entity) {
        // Loads every record's id with no filter and counts them, for before-and-after
        // comparisons.
        return BusinessDataServiceHelper.load(entity, "id", null).length;
    }

    @Test
    public void createBillMakesEcnWithBomAndRouteChangeBills() {
        ICreateECNChangeBill service = service("CreateECNChangeBill");
        // One BOM change for bom 11 and one route change for route 22, under org 1.
        JSONObject result = service.createBill("{\"org\":1,\"name\":\"换型\",\"bomChanges\":[{\"bom\":11,\"name\":\"BOM变更\"}],"
                + "\"routeChanges\":[{\"route\":22}]}");
        assertTrue(result.getBooleanValue("success"));
        DynamicObject eco = BusinessDataServiceHelper.loadSingle(result.get("id"), "pdm_eco");
        assertEquals(result.getString("number"), eco.getString("billno"));
        assertEquals("换型", eco.getString("name"));
        // Here bills holds the BOM change bill at index 0 and the route change bill at index 1,
        // each giving the id and number of a saved record.
        JSONArray bills = result.getJSONArray("bills");
        assertEquals(2, bills.size());
        DynamicObject ecoBom = BusinessDataServiceHelper.loadSingle(bills.getJSONObject(0).get("id"), "pdm_ecobom");
        assertEquals(11L, ecoBom.getLong("bom"));
        // The BOM change bill links back to the ECN it was created under.
        assertEquals(eco.getPkValue(), ecoBom.getDynamicObject("eco").getPkValue());
        assertEquals(bills.getJSONObject(0).getString("number"), ecoBom.getString("billno"));
        DynamicObject ecoRoute = BusinessDataServiceHelper.loadSingle(bills.getJSONObject(1).get("id"), "pdm_ecoroute");
        assertEquals(22L, ecoRoute.getLong("route"));
    }

    @Test
    public void messageMissingRequiredPartSavesNothing() {
        ICreateECNChangeBill service = service("CreateECNChangeBill");
        int ecos = count("pdm_eco");
        int ecoBoms = count("pdm_ecobom");
        // The route change lacks route, so msg must name that field. The valid BOM change before
        // it must not be saved either.
        JSONObject result = service.createBill("{\"org\":1,\"bomChanges\":[{\"bom\":11}],\"routeChanges\":[{\"name\":\"无路线\"}]}");
        assertFalse(result.getBooleanValue("success"));
        assertTrue(result.getString("msg").contains("route"));
        // A missing org, missing change lists and unparsable text each fail too.
        assertFalse(service.createBill("{\"bomChanges\":[{\"bom\":11}]}").getBooleanValue("success"));
        assertFalse(service.createBill("{\"org\":1}").getBooleanValue("success"));
        assertFalse(service.createBill("not json").getBooleanValue("success"));
        assertEquals(ecos, count("pdm_eco"));
        assertEquals(ecoBoms, count("pdm_ecobom"));
    }

    @Test
    public void estimateEvaluatesEveryEntryOfThePlan() {
        IECNEstimateService service = service("ECNEstimateService");
        // A plan in org 7 with two entries, for ECNs 31 and 32.
        DynamicObject plan = newObj("pdm_planprogram_eco", "org", 7L);
        addRow(plan, "entryentity", "ecn", 31L);
        addRow(plan, "entryentity", "ecn", 32L);
        SaveServiceHelper.save(new DynamicObject[] {plan});

        // Starting with the plan's own org gives log status B. Every entry is then estimated C,
        // with a result that names its ECN and this run's log number.
        String number = service.startEcnEstimate(7L, plan.getLong("id"), null, null);
        assertEquals("B", service.getEcnEstimateLogStatus(number));
        for (DynamicObject entry : BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "pdm_planprogram_eco").getDynamicObjectCollection("entryentity")) {
            assertEquals("C", entry.getString("estimatestatus"));
            assertEquals(entry.getLong("ecn"), entry.getDynamicObject("estimateresult").getLong("ecn"));
            assertEquals(number, entry.getDynamicObject("estimateresult").getDynamicObject("runlog").getString("number"));
        }
        // Org 8 does not own the plan, and that run's log status is C.
        assertEquals("C", service.getEcnEstimateLogStatus(service.startEcnEstimate(8L, plan.getLong("id"), null, null)));
    }

    @Test
    public void estimateStatusOfUnknownNumberAndStartWithZeroId() {
        IECNEstimateService service = service("ECNEstimateService");
        // An unknown log number yields an empty string. Org 0 or a null plan id starts nothing and
        // returns null, while org 7 with plan id 5 still returns a number.
        assertEquals("", service.getEcnEstimateLogStatus("NO-SUCH-LOG"));
        assertNull(service.startEcnEstimate(0L, 5L, null, null));
        assertNull(service.startEcnEstimate(7L, null, null, null));
        assertNotNull(service.startEcnEstimate(7L, 5L, null, null));
    }
}
