/*
 * Tests the upgrade services by running each one through runUpgrade, the way an upgrade run would.
 * The asserts expect runUpgrade to return null when a run succeeds and non-null when it fails.
 * Data is prepared by entity saves or by raw SQL through sql() on the SCM and SYS routes. It is
 * read back by entity loads or by column(), which returns a column's values as strings and keeps
 * nulls. The areas covered are BOM log numbers, multilingual fields, init results, batched
 * updates, a test warehouse and its locations, ECN entries, and the estimate status of ECO BOM
 * entries, including rollback when a step fails.
 */
package kd.mmc.pdm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.PdmTestSupport;
import kd.mmc.pdm.service.DealWareHouseService;
import kd.mmc.pdm.service.ExcuteSQLMuLanguageSynHistory;

/**
 * 作业 11-16：升级服务，像升级程序一样启动并等待
 */
public class UpgradeServicesTest extends PdmTestSupport {

    /**
     * Fixed id under which saveTestWarehouse saves the warehouse; the asserts load it by this id
     * after each run.
     */
    private static final long WAREHOUSE_ID = 711532111588370432L;

    @Test
    public void bomLogsGetBomNumberAndProduct() throws Exception {
        // The zh_CN name lets the test check that bommatername is filled from the material.
        OrmLocaleValue name = new OrmLocaleValue();
        name.setItem("zh_CN", "齿轮");
        DynamicObject master = save("bd_material", "number", "U-MAT", "name", name);
        DynamicObject bom = save("pdm_mftbom", "number", "U-BOM", "material", save("bd_materialmftinfo", "masterid", master));
        DynamicObject log = newObj("pdm_batchmftbomlog");
        // The first row has blank numbers and a real BOM id, so both get filled. The second row's
        // bomid of 0 must leave its KEEP value alone.
        addRow(log, "logdetailentry", "bomid", bom.getLong("id"), "bomnum", " ", "bommaterialnumber", " ");
        addRow(log, "logdetailentry", "bomid", 0L, "bomnum", " ", "bommaterialnumber", "KEEP");
        SaveServiceHelper.save(new DynamicObject[] {log});

        assertNull(runUpgrade(new ExcuteSQLBOMLogServiceImpl(), "ExcuteSQLBOMLogServiceImpl"));
        List<DynamicObject> rows = BusinessDataServiceHelper.loadSingle(log.getPkValue(), "pdm_batchmftbomlog").getDynamicObjectCollection("logdetailentry");
        assertEquals("U-BOM", rows.get(0).getString("bomnum"));
        assertEquals("U-MAT", rows.get(0).getString("bommaterialnumber"));
        assertEquals("齿轮", rows.get(0).getString("bommatername"));
        assertEquals("KEEP", rows.get(1).getString("bommaterialnumber"));
    }

    @Test
    public void multilingualFieldsAreRepaired() throws Exception {
        // name and entryremark are set as plain strings. After the run, both must read back as
        // locale values holding the text under zh_CN, and number must stay unchanged.
        DynamicObject eco = newObj("pdm_eco", "name", "变更", "number", "U-ECO");
        addRow(eco, "entryentity", "entryremark", "备注");
        SaveServiceHelper.save(new DynamicObject[] {eco});

        assertNull(runUpgrade(new ExcuteSQLGenerateLanguageImpl(), "ExcuteSQLGenerateLanguageImpl"));
        DynamicObject repaired = BusinessDataServiceHelper.loadSingle(eco.getPkValue(), "pdm_eco");
        assertEquals("变更", ((OrmLocaleValue) repaired.get("name")).getItem("zh_CN"));
        assertEquals("备注", ((OrmLocaleValue) repaired.getDynamicObjectCollection("entryentity").get(0).get("entryremark")).getItem("zh_CN"));
        assertEquals("U-ECO", repaired.get("number"));
    }

    @Test
    public void initDataZhCnRowsTakeTheInitResult() throws Exception {
        // Id 1 has result 成功 with blank zh_CN and en_US rows. Id 2 already has a zh_CN value.
        // Ordered by FID and then FLOCALEID descending, the rows are (1, zh_CN), (1, en_US), (2,
        // zh_CN). The expected values are 成功 filled in, en_US still blank, and 已有 kept.
        sql(SCM, "delete from T_PDM_INITDATA", "delete from T_PDM_INITDATA_L",
                "insert into T_PDM_INITDATA values (1, '成功'), (2, '失败')",
                "insert into T_PDM_INITDATA_L values (1, 'zh_CN', ' '), (1, 'en_US', ' '), (2, 'zh_CN', '已有')");
        assertNull(runUpgrade(new ExcuteSQLMuLanguageServiceImpl(), "ExcuteSQLMuLanguageServiceImpl"));
        assertEquals(Arrays.asList("成功", " ", "已有"), column(SCM, "FINITRESULT", "from T_PDM_INITDATA_L order by FID, FLOCALEID desc"));
    }

    @Test
    public void batchUpdateSplitsPastFiveThousandRows() {
        sql(SCM, "delete from T_PDM_INITDATA_L");
        List<Object[]> rows = new ArrayList<>();
        // 10001 rows is two batches of 5000 plus one, so the last batch holds a single row.
        for (long i = 1; i <= 10001; i++) {
            rows.add(new Object[] {i, "zh_CN"});
        }
        DB.executeBatch(SCM, "insert into T_PDM_INITDATA_L (FID, FLOCALEID) values (?, ?)", rows);
        List<Object[]> values = new ArrayList<>();
        for (long i = 1; i <= 10001; i++) {
            values.add(new Object[] {"R" + i, i});
        }
        ExcuteSQLMuLanguageSynHistory.batchUpdate(SCM, "update T_PDM_INITDATA_L set FINITRESULT = ? where FID = ?", values);
        // The query lists ids whose result is not "R" plus the id, so an empty list means every
        // row was updated, including the last one.
        assertEquals(Collections.emptyList(), column(SCM, "FID", "from T_PDM_INITDATA_L where FINITRESULT <> concat('R', FID)"));
    }

    /**
     * Saves the warehouse TEST_IM_1002 and three locations, TEST_IM_1001 to TEST_IM_1003, all
     * enabled.
     */
    private void saveTestWarehouse() {
        save("bd_warehouse", "id", WAREHOUSE_ID, "number", "TEST_IM_1002", "enable", 1);
        save("bd_location", "id", 711531689121210368L, "number", "TEST_IM_1001", "enable", 1);
        save("bd_location", "id", 711531850635552768L, "number", "TEST_IM_1002", "enable", 1);
        save("bd_location", "id", 711531949637820416L, "number", "TEST_IM_1003", "enable", 1);
    }

    @Test
    public void testWarehouseIsDeletedUnlessInUse() throws Exception {
        saveTestWarehouse();
        // A period balance that refers to the warehouse is expected to keep the run from deleting
        // it.
        DynamicObject balance = save("im_inv_periodbalance", "warehouse", WAREHOUSE_ID);
        assertNull(runUpgrade(new ExecuteSqlSeriviceImpl(), "ExecuteSqlSeriviceImp"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(WAREHOUSE_ID, "bd_warehouse"));

        // Once the balance is gone, the run must delete the warehouse and locations 1001 and 1003,
        // while the unrelated location OTHER survives.
        DeleteServiceHelper.delete("im_inv_periodbalance", new QFilter("id", "=", balance.getPkValue()).toArray());
        DynamicObject other = save("bd_location", "number", "OTHER");
        assertNull(runUpgrade(new ExecuteSqlSeriviceImpl(), "ExecuteSqlSeriviceImp"));
        assertNull(BusinessDataServiceHelper.loadSingle(WAREHOUSE_ID, "bd_warehouse"));
        assertNull(BusinessDataServiceHelper.loadSingle(711531689121210368L, "bd_location"));
        assertNull(BusinessDataServiceHelper.loadSingle(711531949637820416L, "bd_location"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(other.getPkValue(), "bd_location"));
    }

    @Test
    public void enableWareHouseDisablesUnusedWarehouseAndLocations() {
        saveTestWarehouse();
        // With startstatus B and initstatus B, enableWareHouse leaves the warehouse enabled.
        DynamicObject setup = save("im_warehousesetup", "warehouse", WAREHOUSE_ID, "startstatus", "B", "initstatus", "B");
        assertTrue(DealWareHouseService.enableWareHouse().isSuccess());
        assertEquals(1, BusinessDataServiceHelper.loadSingle(WAREHOUSE_ID, "bd_warehouse").get("enable"));

        // After initstatus becomes A and location 1002 is deleted, the warehouse must end with
        // enable 0. Location 1003 must end disabled with ctrlstrategy 7.
        setup.set("initstatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {setup});
        DeleteServiceHelper.delete("bd_location", new QFilter("id", "=", 711531850635552768L).toArray());
        assertTrue(DealWareHouseService.enableWareHouse().isSuccess());
        assertEquals(0, BusinessDataServiceHelper.loadSingle(WAREHOUSE_ID, "bd_warehouse").get("enable"));
        DynamicObject location = BusinessDataServiceHelper.loadSingle(711531949637820416L, "bd_location");
        assertEquals(0, location.get("enable"));
        assertEquals(7, location.get("ctrlstrategy"));
    }

    @Test
    public void ecnEntriesGetMaterialAndBlankBillTypeNamesAreFilled() throws Exception {
        // ECO 1 has entries for materials 50 and 51. The estimate rows differ in bill type: row 21
        // has none, row 22 has type 300 with a blank name, and row 23 has type 300 with the name
        // 原名.
        sql(SCM, "delete from T_PDM_BOM_ECO", "delete from T_PDM_BOMECOPENTRY", "delete from T_PDM_ESTIMATERESULTENTRY",
                "insert into T_PDM_BOM_ECO (FID) values (1)",
                "insert into T_PDM_BOMECOPENTRY (FENTRYID, FID, FPROENTRYMATERIAL) values (11, 1, 50), (12, 1, 51)",
                "insert into T_PDM_ESTIMATERESULTENTRY values (21, null, ' '), (22, 300, ' '), (23, 300, '原名')");
        // Only material 50 has a manufacturing info row, mapping it to 500. Bill type 300 has
        // names in both zh_CN and en_US.
        sql(SYS, "delete from T_BD_MATERIALMFTINFO", "delete from T_BAS_BILLTYPE", "delete from T_BAS_BILLTYPE_L",
                "insert into T_BD_MATERIALMFTINFO values (50, 500)",
                "insert into T_BAS_BILLTYPE values (300)",
                "insert into T_BAS_BILLTYPE_L values (300, 'zh_CN', '销售订单'), (300, 'en_US', 'Sales order')");
        assertNull(runUpgrade(new UpdateECNDataServiceImpl(), "UpdateECNDataServiceImpl"));
        // Entry 11 gets 500. Entry 12's material 51 has no info row, so it gets 0.
        assertEquals(Arrays.asList("500", "0"), column(SCM, "FPENTRYMATERIALID", "from T_PDM_BOMECOPENTRY order by FENTRYID"));
        // Row 21 has no bill type and gets 即时库存. Row 22 gets the zh_CN name 销售订单. Row 23 keeps its
        // own name.
        assertEquals(Arrays.asList("即时库存", "销售订单", "原名"),
                column(SCM, "FREQUIREBILLTYPENAME", "from T_PDM_ESTIMATERESULTENTRY order by FENTRYID"));
    }

    /**
     * ECO 1 carries C and date 2024-01-02, and ECO 2 carries A. Entries 11 to 14 point to ECO BOM
     * entries 101 to 104, with types 5, 6, 0 and 5. Every estimate status starts at A.
     */
    private void ecoBomEntries() {
        sql(SCM, "delete from T_PDM_BOM_ECO", "delete from T_PDM_BOMECOPENTRY", "delete from T_PDM_ECOTYPE", "delete from T_FMM_ECOBOMENTRY",
                "insert into T_PDM_BOM_ECO values (1, 'C', timestamp '2024-01-02 00:00:00'), (2, 'A', timestamp '2024-01-03 00:00:00')",
                "insert into T_PDM_ECOTYPE (FID) values (5), (6)",
                "insert into T_PDM_BOMECOPENTRY (FENTRYID, FID, FECOBOMID, FECOTYPE, FVALIDDATE) values "
                        + "(11, 1, 101, 5, timestamp '2024-02-01 00:00:00'), (12, 1, 102, 6, timestamp '2024-02-02 00:00:00'), "
                        + "(13, 1, 103, 0, timestamp '2024-02-03 00:00:00'), (14, 2, 104, 5, timestamp '2024-02-04 00:00:00')",
                "insert into T_FMM_ECOBOMENTRY (FID, FESTIMATESTATUS) values (101, 'A'), (102, 'A'), (103, 'A'), (104, 'A')");
    }

    @Test
    public void ecoBomEntriesGetEstimateStatusTransferDateAndActTime() throws Exception {
        ecoBomEntries();
        sql(SCM, "update T_PDM_ECOTYPE set FSTATUSTYPE = 'A' where FID = 5", "update T_PDM_ECOTYPE set FSTATUSTYPE = 'B' where FID = 6");
        assertNull(runUpgrade(new UpdateECNEntryDataServiceImpl(), "UpdateECNEntryDataServiceImpl"));
        // Entry 101 (ECO 1, type 5 with status type A) becomes C. 102 (type 6, status type B)
        // stays A but takes ECO 1's date as its transfer start date. 103 (type 0) becomes C. 104
        // under ECO 2 stays A, and its act time is its entry's valid date, 2024-02-04.
        assertEquals(Arrays.asList("C", "A", "C", "A"), column(SCM, "FESTIMATESTATUS", "from T_FMM_ECOBOMENTRY order by FID"));
        assertEquals("2024-01-02 00:00:00.0", column(SCM, "FTRANSTARTDATE", "from T_FMM_ECOBOMENTRY where FID = 102").get(0));
        assertEquals("2024-02-04 00:00:00.0", column(SCM, "FACTTIME", "from T_FMM_ECOBOMENTRY where FID = 104").get(0));

        ecoBomEntries();
        // With FSTATUSTYPE gone, all three ECO 1 entries become C and 104 stays A. The finally
        // block restores the column so later tests see the same table.
        sql(SCM, "alter table T_PDM_ECOTYPE drop column FSTATUSTYPE");
        try {
            assertNull(runUpgrade(new UpdateECNEntryDataServiceImpl(), "UpdateECNEntryDataServiceImpl"));
        } finally {
            sql(SCM, "alter table T_PDM_ECOTYPE add column FSTATUSTYPE char(1) default ' '");
        }
        assertEquals(Arrays.asList("C", "C", "C", "A"), column(SCM, "FESTIMATESTATUS", "from T_FMM_ECOBOMENTRY order by FID"));
    }

    @Test
    public void failingStepRollsBackTheStatementsBeforeIt() throws Exception {
        ecoBomEntries();
        // Dropping FACTTIME makes a later statement fail. runUpgrade then returns non-null, and
        // the statuses and transfer dates must still hold their starting values, which shows that
        // the earlier statements were rolled back.
        sql(SCM, "alter table T_FMM_ECOBOMENTRY drop column FACTTIME");
        try {
            assertNotNull(runUpgrade(new UpdateECNEntryDataServiceImpl(), "UpdateECNEntryDataServiceImpl"));
        } finally {
            sql(SCM, "alter table T_FMM_ECOBOMENTRY add column FACTTIME timestamp");
        }
        assertEquals(Arrays.asList("A", "A", "A", "A"), column(SCM, "FESTIMATESTATUS", "from T_FMM_ECOBOMENTRY order by FID"));
        assertEquals(Arrays.asList(null, null, null, null), column(SCM, "FTRANSTARTDATE", "from T_FMM_ECOBOMENTRY order by FID"));
    }
}
