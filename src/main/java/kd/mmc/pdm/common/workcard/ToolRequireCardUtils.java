/*
 * Keeps the tool status on entries of tool requirement documents in step with process cards and
 * their tool cards. The lookup methods share getCardIdsInStatus, which loads an org's documents
 * that hold any of the given cards and keeps the card ids whose entry carries one status.
 * getCardIds joins the draft and generated sets with the cards that have no tool entries.
 * updateToolRequireCardStatus works the other way: it derives a status from the tool card
 * operation, writes it onto every matching entry and saves the documents.
 */
package kd.mmc.pdm.common.workcard;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: 工装卡片需求单工具类。
 * 需求单分录的工装状态 toolstatus：A 未生成，B 工装卡片起草，C 已生成（审核、生效），D 已从项目中移除
 */
public class ToolRequireCardUtils {

    private static final String ENTITY = "pdm_toolrequirecard";

    private ToolRequireCardUtils() {
    }

    /**
     * 该组织的需求单（可排除一张）中，工装状态为 status 的分录上属于 cardIds 的工艺卡片
     */
    private static Set<Long> getCardIdsInStatus(Set<Long> cardIds, Long orgId, Long excludeTrdId, String status) {
        Set<Long> result = new HashSet<>(16);
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        // The filter matches whole documents that contain one of the cards, so entries for other
        // cards or in other statuses still arrive and are screened in the loop below.
        filter.and(new QFilter("entryentity.cardnum", QCP.in, cardIds));
        // A null excludeTrdId leaves every document of the org in play.
        if (excludeTrdId != null) {
            filter.and(new QFilter("id", QCP.not_equals, excludeTrdId));
        }
        // Only the id, card and status fields are loaded, which is all the loop reads.
        for (DynamicObject trd : BusinessDataServiceHelper.load(ENTITY, "id,entryentity.cardnum,entryentity.toolstatus", filter.toArray())) {
            for (DynamicObject entry : trd.getDynamicObjectCollection("entryentity")) {
                long cardId = entry.getLong("cardnum");
                if (cardIds.contains(cardId) && status.equals(entry.getString("toolstatus"))) {
                    result.add(cardId);
                }
            }
        }
        return result;
    }

    /**
     * 已在该组织需求单中、工装卡片处于起草态（B）的工艺卡片
     */
    public static Set<Long> getExistCTDCardIds(Set<Long> cardIds, Long orgId) {
        return getCardIdsInStatus(cardIds, orgId, null, "B");
    }

    /**
     * 已在该组织其他需求单（ID 不为 trdId）中、已生成（C）的工艺卡片
     */
    public static Set<Long> getExistCRDCardIds(Set<Long> cardIds, Long orgId, Long trdId) {
        // Passing the current document's id keeps its own entries out. getCardIds passes null, so
        // there every document in the org counts.
        return getCardIdsInStatus(cardIds, orgId, trdId, "C");
    }

    /**
     * 不需要生成工装卡片的工艺卡片，即工艺卡片（mpdm_mrocardroute）上没有工装分录（toolentry）
     */
    public static Set<Long> getExistWorkTypeCtrl(Set<Long> cardIds) {
        Set<Long> result = new HashSet<>(16);
        // Cards are loaded by id, and only those whose toolentry collection is empty are added.
        for (DynamicObject card : BusinessDataServiceHelper.loadFromCache(cardIds.toArray(), "mpdm_mrocardroute").values()) {
            if (card.getDynamicObjectCollection("toolentry").isEmpty()) {
                result.add(card.getLong("id"));
            }
        }
        return result;
    }

    /**
     * 不能加入新需求单的工艺卡片：起草态、已生成、无工装三者之和
     */
    public static Set<Long> getCardIds(Set<Long> cardIds, Long orgId) {
        // Example: of cards {1,2,3}, with 1 drafted on some document, 2 generated on another and 3
        // with no tool entries, all three come back. A card in status A that has tool entries does
        // not.
        Set<Long> result = new HashSet<>(getExistCTDCardIds(cardIds, orgId));
        result.addAll(getExistCRDCardIds(cardIds, orgId, null));
        result.addAll(getExistWorkTypeCtrl(cardIds));
        return result;
    }

    /**
     * 从集合中移除另一集合的元素，toRemove 为空时不处理
     */
    public static void removeSetCollect(Set<Long> set, Set<Long> toRemove) {
        if (toRemove != null) {
            set.removeAll(toRemove);
        }
    }

    /**
     * 工装卡片操作后，更新需求单中对应工艺卡片分录的工装状态：保存、提交为 B，审核为 C，删除、反审核为 A
     * @param op 工装卡片的操作
     * @param tcd 工艺卡片ID -> 工装卡片
     */
    public static void updateToolRequireCardStatus(String op, Map<Long, DynamicObject> tcd) {
        String status;
        // Save and submit map to B, audit to C, and delete and unaudit to A. Any other operation
        // returns before anything is loaded or saved.
        if ("save".equals(op) || "submit".equals(op)) {
            status = "B";
        } else if ("audit".equals(op)) {
            status = "C";
        } else if ("delete".equals(op) || "unaudit".equals(op)) {
            status = "A";
        } else {
            return;
        }
        Set<Long> cardIds = tcd.keySet();
        // There is no org filter here, so matching entries on documents of every org are changed.
        DynamicObject[] trds = BusinessDataServiceHelper.load(ENTITY, "id,entryentity.cardnum,entryentity.toolstatus",
                new QFilter[] {new QFilter("entryentity.cardnum", QCP.in, cardIds)});
        for (DynamicObject trd : trds) {
            for (DynamicObject entry : trd.getDynamicObjectCollection("entryentity")) {
                // Only entries whose card is a key of tcd change; other entries on the same
                // document keep their status.
                if (cardIds.contains(entry.getLong("cardnum"))) {
                    entry.set("toolstatus", status);
                }
            }
        }
        // All loaded documents are saved together in one call.
        SaveServiceHelper.save(trds);
    }
}
