/*
 * Declares updating tool statuses after a tool card operation, with the same signature as
 * ToolRequireCardUtils, and creating or updating a project's tool requirement document for cards
 * in an org.
 */
package kd.mmc.pdm.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description: 工装卡片需求单服务接口
 */
public interface ToolRequireCardUpdateService {

    void updateToolRequireCardStatus(String op, Map<Long, DynamicObject> tcd);

    Boolean createToolRequireCard(Long projectId, Set<Long> cardIds, Long orgId);

    Boolean updateToolRequireCard(Long projectId, Set<Long> cardIds, Long orgId);
}
