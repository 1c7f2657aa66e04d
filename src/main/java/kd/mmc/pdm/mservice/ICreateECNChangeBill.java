/*
 * Creates an ECN and its change bills from one JSON message, answering in JSON.
 */
package kd.mmc.pdm.mservice;

import com.alibaba.fastjson.JSONObject;

/**
 * @description: ECN-ECN变更消息创建变更单服务接口
 */
public interface ICreateECNChangeBill {

    JSONObject createBill(String params);
}
