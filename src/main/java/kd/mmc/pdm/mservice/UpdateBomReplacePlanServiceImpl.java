/*
 * Exposes BOM replacement-plan updates as a service. Each call creates a new
 * ReplacePlanUpdateBomBusiness, passes the BOM ID, entry IDs, replace group number, plan ID and
 * update type to its updateBom unchanged, and returns the JSON result.
 */
package kd.mmc.pdm.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;

import kd.mmc.pdm.business.mftbom.replace.ReplacePlanUpdateBomBusiness;

public class UpdateBomReplacePlanServiceImpl implements IUpdateBomReplacePlan {

    /**
     * 更新BOM的替换计划
     * @param bomId
     * @param bomEntryIdSet
     * @param replaceGroupNo
     * @param replacePlanId
     * @param updateType
     * @return
     */
    @Override
    public JSONObject updateBom(Long bomId, Set<Long> bomEntryIdSet, String replaceGroupNo, Long replacePlanId, String updateType) {
        ReplacePlanUpdateBomBusiness impl = new ReplacePlanUpdateBomBusiness();
        return impl.updateBom(bomId, bomEntryIdSet, replaceGroupNo, replacePlanId, updateType);
    }
}
