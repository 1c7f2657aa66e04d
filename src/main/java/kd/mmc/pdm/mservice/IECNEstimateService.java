/*
 * Starts an ECN estimate run for a plan and reads a run log's status by its number.
 */
package kd.mmc.pdm.mservice;

/**
 * @description: ECN评估后台服务接口
 */
public interface IECNEstimateService {

    String startEcnEstimate(Long planOrgId, Long planId, String otherParamA, String otherParamB);

    String getEcnEstimateLogStatus(String runLogNumber);
}
