/*
 * Runs the platform's multilingual repair over a fixed set of product-data entities by passing
 * each entity key, with the list of its localized field names, to GLDataServiceHelper.repairData.
 * The calls run one after another and share no state. The result is marked successful once the
 * last call returns. An exception from any repairData call is not caught here, so it propagates
 * and the entities after it are not processed.
 */
package kd.mmc.pdm.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.mulilang.GLDataServiceHelper;

/**
 * @Description: 同步多语言历史数据
 */
public class ExcuteGenerateLanguageSynHistory {
    /**
     * 同步多语言历史数据
     */
    public static UpgradeResult synHistoryData(){
        UpgradeResult result = new UpgradeResult();

        // Each list names the localized fields of one entity and is passed, with that entity's
        // key, to the repairData call right after it.
        List<String> mftBomLogFields = new ArrayList<>(1);
        mftBomLogFields.add("name");
        // Each repairData call stands alone, so covering another localized field means adding its
        // name to that entity's list before the call.
        GLDataServiceHelper.repairData("pdm_batchmftbomlog",mftBomLogFields);

        List<String> pdmBOMEcoFields = new ArrayList<>(2);
        pdmBOMEcoFields.add("name");
        pdmBOMEcoFields.add("bommatername");
        GLDataServiceHelper.repairData("pdm_bom_eco",pdmBOMEcoFields);

        List<String> ecnReasonGroupFields = new ArrayList<>(1);
        ecnReasonGroupFields.add("name");
        ecnReasonGroupFields.add("fullname");
        GLDataServiceHelper.repairData("pdm_ecnreasongroup",ecnReasonGroupFields);

        List<String> pdmEcoFields = new ArrayList<>(4);
        pdmEcoFields.add("name");
        pdmEcoFields.add("entryremark");
        pdmEcoFields.add("setupentrysetuplocation");
        pdmEcoFields.add("setupentryremark");
        GLDataServiceHelper.repairData("pdm_eco",pdmEcoFields);

        List<String> pdmPlanProgramFields = new ArrayList<>(1);
        pdmPlanProgramFields.add("name");
        GLDataServiceHelper.repairData("pdm_planprogram_eco",pdmPlanProgramFields);

        List<String> pdmProconfigSchemeFields = new ArrayList<>(1);
        pdmProconfigSchemeFields.add("name");
        GLDataServiceHelper.repairData("pdm_proconfigscheme",pdmProconfigSchemeFields);

        List<String> pdmProductConfigureFields = new ArrayList<>(1);
        pdmProductConfigureFields.add("name");
        GLDataServiceHelper.repairData("pdm_productconfigure",pdmProductConfigureFields);

        List<String> pdmPromaterdtbFields = new ArrayList<>(1);
        pdmPromaterdtbFields.add("name");
        pdmPromaterdtbFields.add("nallocatremark");
        pdmPromaterdtbFields.add("virtualremark");
        pdmPromaterdtbFields.add("dtballocatremark");
        pdmPromaterdtbFields.add("wholeremark");
        GLDataServiceHelper.repairData("pdm_promaterdtb",pdmPromaterdtbFields);

        List<String> pdmSuperBomFields = new ArrayList<>(1);
        pdmSuperBomFields.add("name");
        GLDataServiceHelper.repairData("pdm_superbom",pdmSuperBomFields);

        List<String> pdmECOBomFields = new ArrayList<>(1);
        pdmECOBomFields.add("name");
        pdmECOBomFields.add("description");
        pdmECOBomFields.add("copentryremark");
        pdmECOBomFields.add("entryremark");
        pdmECOBomFields.add("setupentrysetuplocation");
        pdmECOBomFields.add("setupentryremark");
        GLDataServiceHelper.repairData("pdm_ecobom",pdmECOBomFields);

        List<String> pdmECORouteFields = new ArrayList<>(1);
        pdmECORouteFields.add("name");
        GLDataServiceHelper.repairData("pdm_ecoroute",pdmECORouteFields);

        // Success is set without checking any repairData outcome; reaching this line only means
        // that no call threw.
        result.setSuccess(true);

        return result;
    }

}
