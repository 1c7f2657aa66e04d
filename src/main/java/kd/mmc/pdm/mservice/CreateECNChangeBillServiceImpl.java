/*
 * Exposes ECN change-bill creation as a service: the JSON parameter string goes unchanged to a new
 * EcoChangeBillCreateBusiness instance, and its JSON result is returned as is.
 */
package kd.mmc.pdm.mservice;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.pdm.business.ecoplatform.EcoChangeBillCreateBusiness;

/**
 * @description: ECN-ECN变更消息创建变更单服务
 */
public class CreateECNChangeBillServiceImpl implements ICreateECNChangeBill {

    /**
     * ECN及子变更单创建
     *
     * @param params json参数
     * @return JSONObject
     */
    @Override
    public JSONObject createBill(String params) {
        EcoChangeBillCreateBusiness business = new EcoChangeBillCreateBusiness();
        return business.createBill(params);
    }
}
