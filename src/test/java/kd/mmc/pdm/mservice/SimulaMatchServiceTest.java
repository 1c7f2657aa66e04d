/*
 * Tests the service that builds show parameters for the product-configuration simulator from a map
 * of request values. The map works both ways: when the service returns null, the test reads the
 * reason from the map's "error" key. A "simula" flag opens a blank simulator. Otherwise the source
 * entity, entry entity, bill id, entry id and "billype" select one source line, and that line's
 * org and material are placed into the custom params.
 */
package kd.mmc.pdm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.PdmTestSupport;
import kd.mmc.pdm.common.enums.MatchBillTypeEnum;

/**
 * 作业 8：选配模拟器参数
 */
public class SimulaMatchServiceTest extends PdmTestSupport {

    private final ISimulaMatchService service = service("SimulaMatchService");

    @Test
    public void simulaOpensBlankSimulator() {
        Map<String, Object> paras = new HashMap<>();
        paras.put("simula", "TRUE");
        // The expected result is form pdm_productconfig opened as a main new tab page, with an
        // empty error custom param.
        FormShowParameter parameter = (FormShowParameter) service.getFormShowParameter(paras);
        assertEquals("pdm_productconfig", parameter.getFormId());
        assertEquals(ShowType.MainNewTabPage, parameter.getShowType());
        assertEquals("", parameter.getCustomParams().get("error"));
    }

    @Test
    public void saleBillLinePutsOrgAndMaterialIntoParameters() {
        DynamicObject org = save("bos_org", "number", "S-ORG");
        DynamicObject material = save("bd_material", "number", "S-MAT");
        // The bill has two rows and the second is selected, so the expected material is S-MAT, not
        // the first row's S-OTHER.
        DynamicObject bill = newObj("sm_salorder", "org", org);
        addRow(bill, "billentry", "materialmasterid", save("bd_material", "number", "S-OTHER"));
        DynamicObject line = addRow(bill, "billentry", "materialmasterid", material);
        SaveServiceHelper.save(new DynamicObject[] {bill});

        Map<String, Object> paras = new HashMap<>();
        paras.put("srcentity", "sm_salorder");
        paras.put("srcentryentity", "billentry");
        // The ids go in as strings, and the org and material come back in the custom params as
        // strings of primary keys.
        paras.put("srcid", String.valueOf(bill.getPkValue()));
        paras.put("srcentryid", String.valueOf(line.getPkValue()));
        paras.put("billype", MatchBillTypeEnum.SALE.getValue());
        FormShowParameter parameter = (FormShowParameter) service.getFormShowParameter(paras);
        assertEquals(String.valueOf(org.getPkValue()), parameter.getCustomParams().get("org"));
        assertEquals(String.valueOf(material.getPkValue()), parameter.getCustomParams().get("material"));

        // The same map is reused with an unmatched bill type, so the service returns null and
        // writes the no-match message into the map.
        paras.put("billype", "OTHER");
        assertNull(service.getFormShowParameter(paras));
        assertEquals("未找到匹配的选配模拟器参数。", paras.get("error"));
    }

    @Test
    public void missingParameterGivesItsError() {
        // srcid is left out, so the error is the message for the missing bill id.
        Map<String, Object> paras = new HashMap<>();
        paras.put("srcentity", "sm_salorder");
        paras.put("srcentryentity", "billentry");
        paras.put("srcentryid", "1");
        paras.put("billype", "A");
        assertNull(service.getFormShowParameter(paras));
        assertEquals("单据内码参数不存在。", paras.get("error"));
    }
}
