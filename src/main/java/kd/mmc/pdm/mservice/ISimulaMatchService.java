/*
 * Builds the selection simulator's form show parameter from caller parameters.
 */
package kd.mmc.pdm.mservice;

import java.util.Map;

/**
 * @description: 选配模拟器服务接口
 */
public interface ISimulaMatchService {

    Object getFormShowParameter(Map<String, Object> paras);
}
