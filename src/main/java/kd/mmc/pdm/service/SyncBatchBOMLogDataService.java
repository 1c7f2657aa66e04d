/*
 * Fills in the BOM number, product number and localized product name on the entries of BOM
 * batch-modification logs whose bomnum or bommaterialnumber equals a single space.
 * handleHistoryLog loads those logs and gathers the positive bomid values from their
 * logdetailentry rows. It loads the matching pdm_mftbom records into a map from BOM id to
 * BOMAndMaterialEntity, writes the mapped values back onto each entry, and saves all loaded logs
 * in one call. An empty stage ends the run early with a successful result and a log message. A
 * KDBizException from the save is logged and rethrown, wrapped with a LogHandleException error
 * code.
 */
package kd.mmc.pdm.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description: 同步BOM批量修改日志历史数据
 **/
public class SyncBatchBOMLogDataService {

    private static final Log logger = LogFactory.getLog(SyncBatchBOMLogDataService.class);


    /**
     * 历史BOM批量修改日志数据同步
     */
    public static UpgradeResult handleHistoryLog(){

        logger.info("开始处理BOM批量修改历史日志...");

        long startTime = System.currentTimeMillis();

        UpgradeResult result = new UpgradeResult();
        List<QFilter> filtersList = new ArrayList<>(1);
        // The two conditions are joined with OR, so a log qualifies when either its BOM number or
        // its product number is a single space.
        filtersList.add(new QFilter("logdetailentry.bomnum", "=", " ").or(new QFilter("logdetailentry.bommaterialnumber", "=", " ")));

        DynamicObject[] batchmftbomlogDOC = BusinessDataServiceHelper.load("pdm_batchmftbomlog", "id,logdetailentry.id,logdetailentry.bomid,logdetailentry.bomnum," +
                "logdetailentry.bommaterialnumber,logdetailentry.bommatername", filtersList.toArray(new QFilter[0]));
        Set<Long> bomIdSets = new HashSet<>(128);
        if (batchmftbomlogDOC == null || batchmftbomlogDOC.length == 0) {
            result.setLog(ResManager.loadKDString("未找到需要处理的历史数据。","SyncBatchBOMLogDataService_0", "mmc-pdm-mservice", new Object[0]));
            logger.info("未查询到日志；");
            result.setSuccess(true);
            return result;
        }

        logger.info("查询到日志条数：" + batchmftbomlogDOC.length);
        for (int i = 0; i < batchmftbomlogDOC.length; i++) {
            DynamicObject batchMBomLogDO = batchmftbomlogDOC[i];
            DynamicObjectCollection logDEntryDOC = batchMBomLogDO.getDynamicObjectCollection("logdetailentry");
            for (DynamicObject logDEntryDO : logDEntryDOC) {
                Long bomId = logDEntryDO.getLong("bomid");
                // Only positive ids are kept, so entries with a zero or negative bomid never reach
                // the IN query.
                if (bomId > 0) {
                    bomIdSets.add(bomId);
                }

            }
        }
        if (bomIdSets.isEmpty()) {
            result.setLog(ResManager.loadKDString("未查询到相关BOM。","SyncBatchBOMLogDataService_1", "mmc-pdm-mservice", new Object[0]));
            logger.info("未查询到相关BOM。");
            result.setSuccess(true);
            return result;
        }
        // The count is of distinct BOM ids, so two entries that point at the same BOM count once.
        result.setLog(String.format(ResManager.loadKDString("共查询到%1$s条BOM。","SyncBatchBOMLogDataService_2", "mmc-pdm-mservice", new Object[0]), bomIdSets.size()));
        logger.info("共查询到" + bomIdSets.size() + "条BOM。");
        Map<Long, BOMAndMaterialEntity> bomInfoMap = new HashMap<>(16);
        DynamicObject[] bomInfoDOC = BusinessDataServiceHelper.load("pdm_mftbom", "id,number,material", new QFilter[]{new QFilter("id", "in", bomIdSets)});
        String bomNumber;
        for (int i = 0; i < bomInfoDOC.length; i++) {
            DynamicObject bomInfoDO = bomInfoDOC[i];
            bomNumber = bomInfoDO.getString("number");
            DynamicObject material = bomInfoDO.getDynamicObject("material");
            // BOMs with no material are left out of the map, so their log entries stay unchanged
            // in the write-back loop.
            if (material != null) {
                // Number and name are read from the material's masterid object. When masterid is
                // null, the entity holds only the BOM number, and the write-back then sets the
                // product number and name to null.
                DynamicObject materialid = material.getDynamicObject("masterid");
                BOMAndMaterialEntity bomAndMaterialEntity = new BOMAndMaterialEntity();
                bomAndMaterialEntity.setBomNumber(bomNumber);
                if (materialid != null) {
                    bomAndMaterialEntity.setBomMaterialNumber(materialid.getString("number"));
                    Object name = materialid.get("name");
                    // The name is kept only when it is an OrmLocaleValue, so every language value
                    // is written back together; any other type leaves the name null.
                    if (name instanceof OrmLocaleValue) {
                        bomAndMaterialEntity.setBomMaterialName((OrmLocaleValue)name);
                    }
                }
                Object pkValueObj = bomInfoDO.getPkValue();
                // Only Long primary keys are mapped, which matches the long bomid lookup below; a
                // key of another type leaves its entries unchanged.
                if (pkValueObj instanceof Long) {
                    bomInfoMap.put((Long) pkValueObj, bomAndMaterialEntity);
                }
            }
        }
        logger.info("开始执行赋值操作，为历史日志写入BOM编码、产品编码和产品名称；");
        StringBuilder msg = new StringBuilder();
        msg.append(ResManager.loadKDString("赋值信息：","SyncBatchBOMLogDataService_4", "mmc-pdm-mservice", new Object[0]));
        for (int i = 0; i < batchmftbomlogDOC.length; i++) {
            DynamicObject bomLogDO = batchmftbomlogDOC[i];
            DynamicObjectCollection logDEntryDOC = bomLogDO.getDynamicObjectCollection("logdetailentry");
            for (DynamicObject logDEntryDO : logDEntryDOC) {
                long bomid = logDEntryDO.getLong("bomid");
                BOMAndMaterialEntity bomAndMaterialEntity = bomInfoMap.get(bomid);
                // The number written before each entry is the index of its log in the loaded
                // array, so all entries of one log share it. An entry with no mapped BOM adds only
                // that index and a comma.
                msg.append(i).append("、");
                if (bomAndMaterialEntity != null) {
                    logDEntryDO.set("bomnum", bomAndMaterialEntity.getBomNumber());
                    logDEntryDO.set("bommaterialnumber", bomAndMaterialEntity.getBomMaterialNumber());
                    logDEntryDO.set("bommatername", bomAndMaterialEntity.getBomMaterialName());
                    msg.append(bomAndMaterialEntity.getBomNumber()).append("-").append(bomAndMaterialEntity.getBomMaterialNumber()).append("-").append(bomAndMaterialEntity.getBomMaterialName());
                }
                msg.append(",");
            }
        }
        msg.append("；");
        logger.info(msg.toString());
        logger.info("开始赋值操作执行成功；");
        try {
            logger.info("开始执行保存操作s；");
            // Saves every loaded log in one call, including logs in which no entry was changed.
            Object[] save = SaveServiceHelper.save(batchmftbomlogDOC);
            logger.info("save条数:【" + (save != null ? save.length : 0) + "】；");
        } catch (KDBizException e) {
            //保存失败
            logger.info("保存失败：" + e.getMessage());
            // The original exception is kept as the cause, and its message is passed as the format
            // argument of the new error.
            throw new KDBizException(e, new ErrorCode("LogHandleException", ResManager.loadKDString("历史数据处理失败。","SyncBatchBOMLogDataService_5", "mmc-pdm-mservice", new Object[0])), new Object[]{e.getMessage()});
        }
        long endTime = System.currentTimeMillis();
        logger.info("总耗时：" + (endTime - startTime) + "毫秒；");

        result.setLog(String.format(ResManager.loadKDString("总耗时：%1$s毫秒。","SyncBatchBOMLogDataService_6", "mmc-pdm-mservice", new Object[0]), (endTime - startTime)));
        result.setSuccess(true);
        return result;

    }

    /**
     * Holds the values copied from one BOM and its material; the map shares one instance among all
     * log entries that reference that BOM.
     */
    private static class BOMAndMaterialEntity {
        private String bomNumber; //BOM编码
        private String bomMaterialNumber; //产品编码
        private OrmLocaleValue bomMaterialName;  //产品名称

        public BOMAndMaterialEntity() {
        }

        public String getBomNumber() {
            return bomNumber;
        }

        public void setBomNumber(String bomNumber) {
            this.bomNumber = bomNumber;
        }

        public String getBomMaterialNumber() {
            return bomMaterialNumber;
        }

        public void setBomMaterialNumber(String bomMaterialNumber) {
            this.bomMaterialNumber = bomMaterialNumber;
        }

        public OrmLocaleValue getBomMaterialName() {
            return bomMaterialName;
        }

        public void setBomMaterialName(OrmLocaleValue bomMaterialName) {
            this.bomMaterialName = bomMaterialName;
        }
    }
}
