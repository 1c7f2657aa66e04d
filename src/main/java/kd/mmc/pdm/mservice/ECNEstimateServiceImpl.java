/*
 * Starts an ECN estimate for a routing plan and reads back the status of an estimate run log.
 * Starting goes through a new EstimateStartBusiness, and its returned string is the log number.
 * Passing that number to the status method looks up the calculatestatus field of the matching
 * mrp_caculate_log record.
 */
package kd.mmc.pdm.mservice;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.ecoplatform.estimate.EstimateStartBusiness;

/**
 * @description: ECN评估后台服务实现类
 */
public class ECNEstimateServiceImpl implements IECNEstimateService {

    /**
     * 启动ECN评估
     * @param planOrgId 路由计划单组织
     * @param planId 路由计划单ID
     * @param otherParamA
     * @param otherParamB
     * @return ECN评估日志编号
     */
    @Override
    public String startEcnEstimate(Long planOrgId, Long planId,String otherParamA,String otherParamB){
        // Both IDs must be non-null and non-zero, otherwise nothing is started and null is
        // returned; for example, planOrgId 100 with planId 0 gives null.
        if ((planOrgId != null && !planOrgId.equals(0L)) && (planId != null && !planId.equals(0L))){
            EstimateStartBusiness impl = new EstimateStartBusiness();
            return impl.start(planOrgId, planId, otherParamA, otherParamB);
        }
        return null;
    }

    /**
     * 查询ECN评估状态
     * @param runLogNumber ECN评估日志编号
     * @return
     */
    @Override
    public String getEcnEstimateLogStatus(String runLogNumber){
        String status = "";
        try (DataSet ds = QueryServiceHelper.queryDataSet(ECNEstimateServiceImpl.class.getName() + "_getEcnEstimateLogStatus", "mrp_caculate_log", "calculatestatus", new QFilter[] { new QFilter("number", "=", runLogNumber) }, "");) {
            // If several rows share the number, the last one read wins; with no matching row the
            // initial empty string is returned.
            while (ds.hasNext()) {
                status = ds.next().getString("calculatestatus");
            }
        }
        return status;
    }
}
