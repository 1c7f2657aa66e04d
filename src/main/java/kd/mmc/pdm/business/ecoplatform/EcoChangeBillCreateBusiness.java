/*
 * Turns one change message into a header document plus one child document for each BOM change and
 * each route change, and saves them only if every entry is valid. createBill checks the JSON, the
 * organization and that at least one change list has entries, then builds the header with newBill.
 * addChildBills then fills a shared list and stops at the first entry that lacks its target ID. No
 * save runs until all checks have passed. The header is saved before the children that point to
 * it, and success or failure comes back as JSON with a success flag.
 */
package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: 根据ECN变更消息创建ECN（pdm_eco）及子变更单：BOM变更单（pdm_ecobom）、工艺路线变更单（pdm_ecoroute）。
 * 消息：{"org":组织ID,"name":名称,"bomChanges":[{"bom":BOM ID,"name":名称}],"routeChanges":[{"route":工艺路线ID,"name":名称}]}
 */
public class EcoChangeBillCreateBusiness {

    /**
     * ECN及子变更单创建
     *
     * @param params json参数
     * @return success、id、number 及子变更单 bills（entity、id、number）；失败时 success 为 false，msg 为原因
     */
    public JSONObject createBill(String params) {
        JSONObject result = new JSONObject();
        JSONObject message;
        try {
            message = JSONObject.parseObject(params);
        } catch (RuntimeException e) {
            return fail(result, ResManager.loadKDString("ECN变更消息不是合法的JSON：", "EcoChangeBillCreateBusiness_0", "mmc-pdm-mservice") + e.getMessage());
        }
        // A null parse result, which fastjson gives for blank text, is rejected here in the same
        // way as a missing org.
        if (message == null || message.getLong("org") == null) {
            return fail(result, ResManager.loadKDString("ECN变更消息缺少组织。", "EcoChangeBillCreateBusiness_1", "mmc-pdm-mservice"));
        }
        Long org = message.getLong("org");
        JSONArray bomChanges = message.getJSONArray("bomChanges");
        JSONArray routeChanges = message.getJSONArray("routeChanges");
        // Either list may be absent, but together they need at least one entry; for example, an
        // empty bomChanges with no routeChanges is rejected.
        if ((bomChanges == null || bomChanges.isEmpty()) && (routeChanges == null || routeChanges.isEmpty())) {
            return fail(result, ResManager.loadKDString("ECN变更消息没有BOM变更或工艺路线变更。", "EcoChangeBillCreateBusiness_2", "mmc-pdm-mservice"));
        }

        DynamicObject eco = newBill("pdm_eco", org, message.getString("name"));
        List<DynamicObject> bills = new ArrayList<>();
        // Route entries are checked only when every BOM entry is valid, so the error reported is
        // the first bad entry in BOM-then-route order.
        String error = addChildBills(bills, eco, org, bomChanges, "pdm_ecobom", "bom");
        if (error == null) {
            error = addChildBills(bills, eco, org, routeChanges, "pdm_ecoroute", "route");
        }
        if (error != null) {
            return fail(result, error);
        }

        // 先保存ECN取得ID，子变更单再引用它
        SaveServiceHelper.save(new DynamicObject[] {eco});
        // All children are saved in one call, in list order: BOM children in message order, then
        // route children.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        result.put("success", true);
        result.put("id", eco.getPkValue());
        result.put("number", eco.getString("billno"));
        JSONArray billArray = new JSONArray();
        // The bills array follows the same order as the list, so callers can match results to the
        // message entries by position.
        for (DynamicObject bill : bills) {
            JSONObject billJson = new JSONObject();
            billJson.put("entity", bill.getEntityName());
            billJson.put("id", bill.getPkValue());
            billJson.put("number", bill.getString("billno"));
            billArray.add(billJson);
        }
        result.put("bills", billArray);
        return result;
    }

    /**
     * 为每条变更建一张子变更单；缺少变更对象时返回原因
     */
    private String addChildBills(List<DynamicObject> bills, DynamicObject eco, Long org, JSONArray changes, String entity, String target) {
        // An absent list is allowed here because createBill has already made sure that at least
        // one of the two lists is non-empty.
        if (changes == null) {
            return null;
        }
        for (int i = 0; i < changes.size(); i++) {
            JSONObject change = changes.getJSONObject(i);
            // Entries are numbered from 1 in the message; for example, a third BOM entry without
            // "bom" reports 3, pdm_ecobom and bom. Children already added stay in the list, but
            // the caller drops the list on error.
            if (change.getLong(target) == null) {
                return String.format(ResManager.loadKDString("第%1$s条%2$s变更缺少%3$s。", "EcoChangeBillCreateBusiness_3", "mmc-pdm-mservice"), i + 1, entity, target);
            }
            DynamicObject bill = newBill(entity, org, change.getString("name"));
            // The child is linked to the header object rather than an ID because the header has
            // not been saved yet.
            bill.set("eco", eco);
            bill.set(target, change.getLong(target));
            bills.add(bill);
        }
        return null;
    }

    /**
     * The bill number comes from the entity's coding rule, with the org ID passed as text; each
     * new bill starts with status "A".
     */
    private DynamicObject newBill(String entity, Long org, String name) {
        DynamicObject bill = ORM.create().newDynamicObject(entity);
        bill.set("billno", CodeRuleServiceHelper.getNumber(entity, bill, String.valueOf(org)));
        bill.set("org", org);
        bill.set("name", name);
        bill.set("billstatus", "A");
        return bill;
    }

    /**
     * Fills the caller's result object and returns that same object, so callers can return it
     * directly.
     */
    private JSONObject fail(JSONObject result, String msg) {
        result.put("success", false);
        result.put("msg", msg);
        return result;
    }
}
