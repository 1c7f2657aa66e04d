/*
 * Updates a BOM's given entries with a replace group and replace plan, answering in JSON.
 */
package kd.mmc.pdm.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;

/**
 * @description: 更新BOM替换计划服务接口
 */
public interface IUpdateBomReplacePlan {

    JSONObject updateBom(Long bomId, Set<Long> bomEntryIdSet, String replaceGroupNo, Long replacePlanId, String updateType);
}
