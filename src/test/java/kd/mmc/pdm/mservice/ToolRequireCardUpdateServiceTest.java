/*
 * Tests the service that keeps tooling requirement bills (pdm_toolrequirecard) in step with a
 * project's process cards. Helpers build three things: a project whose device carries an engine
 * type and whose fixture type is set; process cards with or without a tool row; and requirement
 * bills whose entry rows pair a card id with a tool status letter. rows() reads a saved bill back
 * as a map from card id to status. The tests cover creating a bill, updating its rows from a new
 * card set, and moving row status when a tool card is audited or unaudited. In these checks A
 * marks a row that needs tooling, C an audited row and D a dropped row.
 */
package kd.mmc.pdm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.PdmTestSupport;

/**
 * 作业 10：工装卡片需求单
 */
public class ToolRequireCardUpdateServiceTest extends PdmTestSupport {

    private final ToolRequireCardUpdateService service = service("ToolRequireCardUpdateService");

    /**
     * The maintenance info record shares the device's id and holds the engine type. Created bills
     * are expected to carry T-ENG from it and T-MRA from the project's fixdevicetype.
     */
    private DynamicObject project() {
        DynamicObject device = save("bd_material", "number", "T-DEV");
        DynamicObject engine = save("mpdm_enginetype", "number", "T-ENG");
        save("mpdm_materialmtcinfo", "id", device.getPkValue(), "enginetype", engine);
        return save("pmpd_project", "fixdevicetype", save("mpdm_mratype", "number", "T-MRA"), "devices", device);
    }

    /**
     * A card with no toolentry row is expected to get no requirement row.
     */
    private long card(boolean withTool) {
        DynamicObject card = newObj("mpdm_mrocardroute");
        if (withTool) {
            addRow(card, "toolentry", "tool", 1L);
        }
        SaveServiceHelper.save(new DynamicObject[] {card});
        return card.getLong("id");
    }

    /** 工艺卡片ID -> 工装状态 */
    private Map<Long, String> rows(long trdId) {
        Map<Long, String> rows = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(trdId, "pdm_toolrequirecard").getDynamicObjectCollection("entryentity")) {
            rows.put(row.getLong("cardnum"), row.getString("toolstatus"));
        }
        return rows;
    }

    /**
     * cardAndStatus alternates card id and status, so it must hold an even number of items. Every
     * bill is saved with billstatus C.
     */
    private DynamicObject requireCard(DynamicObject project, long org, Object... cardAndStatus) {
        DynamicObject trd = newObj("pdm_toolrequirecard", "projectnum", project, "org", org, "billstatus", "C");
        for (int i = 0; i < cardAndStatus.length; i += 2) {
            addRow(trd, "entryentity", "cardnum", newObj("mpdm_mrocardroute", "id", cardAndStatus[i]), "toolstatus", cardAndStatus[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {trd});
        return trd;
    }

    @Test
    public void createMakesRowPerCardThatNeedsTooling() {
        DynamicObject user = save("bos_user", "number", "T-USER");
        // The current user is set so the created rows can be checked to record T-USER as moduser.
        RequestContext.get().setCurrUserId(user.getLong("id"));
        DynamicObject project = project();
        long c1 = card(true);
        long c2 = card(true);
        long noTool = card(false);
        long drafted = card(true);
        // drafted already sits with status B on a bill for a different project.
        requireCard(project(), 801L, drafted, "B");

        // With a null card set, create returns false.
        assertFalse(service.createToolRequireCard(project.getLong("id"), null, 801L));
        // Of the four cards, only c1 and c2 get rows: noTool has no tool row, and drafted is
        // already on another bill.
        assertTrue(service.createToolRequireCard(project.getLong("id"), new HashSet<>(Arrays.asList(c1, c2, noTool, drafted)), 801L));
        DynamicObject trd = BusinessDataServiceHelper.loadSingle("pdm_toolrequirecard", "id",
                new QFilter[] {new QFilter("projectnum", "=", project.getPkValue())});
        assertEquals("T-ENG", trd.getDynamicObject("enginetype").getString("number"));
        assertEquals("T-MRA", trd.getDynamicObject("mratype").getString("number"));
        assertTrue(trd.getString("billno").startsWith("PDM_TOOLREQUIRECARD-"));
        Map<Long, String> expected = new HashMap<>();
        expected.put(c1, "A");
        expected.put(c2, "A");
        assertEquals(expected, rows(trd.getLong("id")));
        assertEquals("T-USER", trd.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("moduser").getString("number"));

        // This project has no fixdevicetype, and its device has no maintenance info, yet create
        // still succeeds.
        DynamicObject noInfo = save("pmpd_project", "devices", save("bd_material"));
        assertTrue(service.createToolRequireCard(noInfo.getLong("id"), new HashSet<>(Collections.singletonList(card(true))), 801L));
    }

    @Test
    public void updateReactivatesDropsAddsAndLeavesOutCardsOnOtherRequirementCards() {
        DynamicObject project = project();
        long reactivated = card(true);
        long dropped = card(true);
        long onOther = card(true);
        long added = card(true);
        // The bill starts with reactivated in D and dropped in A. onOther sits in C on a separate
        // bill.
        DynamicObject trd = requireCard(project, 802L, reactivated, "D", dropped, "A");
        requireCard(project(), 802L, onOther, "C");

        // After the update, reactivated returns to A, dropped is absent from the set and becomes
        // D, and added gets a new A row. onOther gets no row here because another bill holds it.
        Set<Long> cardIds = new HashSet<>(Arrays.asList(reactivated, onOther, added));
        assertTrue(service.updateToolRequireCard(project.getLong("id"), cardIds, 802L));
        Map<Long, String> expected = new HashMap<>();
        expected.put(reactivated, "A");
        expected.put(dropped, "D");
        expected.put(added, "A");
        assertEquals(expected, rows(trd.getLong("id")));
    }

    @Test
    public void auditOfToolCardMovesRowsToGenerated() {
        long c1 = card(true);
        long c2 = card(true);
        DynamicObject trd = requireCard(project(), 803L, c1, "B", c2, "B");
        // The map goes from card id to tool card. Audit moves only c1 from B to C and leaves c2 at
        // B.
        service.updateToolRequireCardStatus("audit", Collections.singletonMap(c1, newObj("mpdm_toolcard")));
        assertEquals("C", rows(trd.getLong("id")).get(c1));
        assertEquals("B", rows(trd.getLong("id")).get(c2));
        // Unaudit sets c1 to A, not back to its earlier B.
        service.updateToolRequireCardStatus("unaudit", Collections.singletonMap(c1, newObj("mpdm_toolcard")));
        assertEquals("A", rows(trd.getLong("id")).get(c1));
    }
}
