/*
 * Sets or clears the replacement plan and group number on chosen entries of one BOM. updateBom
 * checks the update type, that the entry ID set is non-empty and that the BOM exists; each failed
 * check returns success false with a message. Otherwise it changes every entry whose ID is in the
 * set and saves the BOM once. IDs that are not in the BOM are ignored, so count can be lower than
 * the set size, even 0 with success true.
 */
package kd.mmc.pdm.business.mftbom.replace;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: 替换计划更新BOM分录的替换计划（entryreplaceplan）与替换组号（entryreplacegroupno）
 */
public class ReplacePlanUpdateBomBusiness {

    /** 更新类型：设置替换计划 */
    public static final String UPDATE_TYPE_SET = "set";
    /** 更新类型：清除替换计划 */
    public static final String UPDATE_TYPE_CLEAR = "clear";

    /**
     * 更新BOM的替换计划
     * @return success 及更新的分录数 count；失败时 success 为 false，msg 为原因
     */
    public JSONObject updateBom(Long bomId, Set<Long> bomEntryIdSet, String replaceGroupNo, Long replacePlanId, String updateType) {
        JSONObject result = new JSONObject();
        // The result starts as failed, so each early return only needs to add its message.
        result.put("success", false);
        if (!UPDATE_TYPE_SET.equals(updateType) && !UPDATE_TYPE_CLEAR.equals(updateType)) {
            result.put("msg", ResManager.loadKDString("更新类型不正确：", "ReplacePlanUpdateBomBusiness_0", "mmc-pdm-mservice") + updateType);
            return result;
        }
        if (bomEntryIdSet == null || bomEntryIdSet.isEmpty()) {
            result.put("msg", ResManager.loadKDString("没有要更新的BOM分录。", "ReplacePlanUpdateBomBusiness_1", "mmc-pdm-mservice"));
            return result;
        }
        // A null ID skips the load and is reported as a missing BOM, with "null" in the message.
        DynamicObject bom = bomId == null ? null : BusinessDataServiceHelper.loadSingle(bomId, "pdm_mftbom");
        if (bom == null) {
            result.put("msg", ResManager.loadKDString("BOM不存在：", "ReplacePlanUpdateBomBusiness_2", "mmc-pdm-mservice") + bomId);
            return result;
        }
        boolean set = UPDATE_TYPE_SET.equals(updateType);
        int count = 0;
        for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
            if (bomEntryIdSet.contains(entry.getLong("id"))) {
                // "set" writes the given values as they are, even nulls, and "clear" writes null
                // to both fields.
                entry.set("entryreplaceplan", set ? replacePlanId : null);
                entry.set("entryreplacegroupno", set ? replaceGroupNo : null);
                count++;
            }
        }
        // The BOM is saved even when no entry matched.
        SaveServiceHelper.save(new DynamicObject[] {bom});
        result.put("success", true);
        result.put("count", count);
        return result;
    }
}
