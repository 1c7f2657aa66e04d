/*
 * Runs one estimate pass over a plan. It first saves a log record in running status, then loads
 * the plan by both id and org. For each plan entry it saves a result record tied to the log and to
 * the entry's ecn, links the result back onto the entry and marks the entry as estimated. The plan
 * is saved once after the loop and the log is set to finished; when no plan is found, the log is
 * set to failed instead. The log number is returned in both cases.
 */
package kd.mmc.pdm.business.ecoplatform.estimate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: 启动ECN评估：记录评估日志（mrp_caculate_log），评估路由计划单（pdm_planprogram_eco）中的每条ECN分录
 */
public class EstimateStartBusiness {

    /** 评估日志状态：计算中 */
    public static final String STATUS_RUNNING = "A";
    /** 评估日志状态：计算完成 */
    public static final String STATUS_FINISHED = "B";
    /** 评估日志状态：计算失败 */
    public static final String STATUS_FAILED = "C";
    /** ECN分录评估状态：已评估 */
    public static final String ESTIMATE_STATUS_DONE = "C";

    /**
     * 启动ECN评估
     * @param planOrgId 路由计划单组织
     * @param planId 路由计划单ID
     * @return ECN评估日志编号
     */
    public String start(Long planOrgId, Long planId, String otherParamA, String otherParamB) {
        DynamicObject log = ORM.create().newDynamicObject("mrp_caculate_log");
        log.set("number", CodeRuleServiceHelper.getNumber("mrp_caculate_log", log, String.valueOf(planOrgId)));
        log.set("calculatestatus", STATUS_RUNNING);
        // The log is saved before any other work, so result records can point to it and a missing
        // plan still leaves a log behind.
        SaveServiceHelper.save(new DynamicObject[] {log});

        DynamicObject plan = BusinessDataServiceHelper.loadSingle("pdm_planprogram_eco", "id,org,entryentity",
                new QFilter[] {new QFilter("id", QCP.equals, planId), new QFilter("org", QCP.equals, planOrgId)});
        if (plan == null) {
            log.set("calculatestatus", STATUS_FAILED);
            SaveServiceHelper.save(new DynamicObject[] {log});
            return log.getString("number");
        }
        // 每条ECN分录生成一条评估结果，并置为已评估
        for (DynamicObject entry : plan.getDynamicObjectCollection("entryentity")) {
            DynamicObject result = ORM.create().newDynamicObject("pdm_estimateresult");
            result.set("runlog", log);
            result.set("ecn", entry.get("ecn"));
            // Each result is saved on its own before it is set on the entry, so the entry points
            // to a stored record.
            SaveServiceHelper.save(new DynamicObject[] {result});
            entry.set("estimateresult", result);
            entry.set("estimatestatus", ESTIMATE_STATUS_DONE);
        }
        // Changes to the entries are stored only by this single save of the whole plan.
        SaveServiceHelper.save(new DynamicObject[] {plan});
        log.set("calculatestatus", STATUS_FINISHED);
        SaveServiceHelper.save(new DynamicObject[] {log});
        return log.getString("number");
    }
}
