/*
 * Resolves a service name to one shared instance of its implementation. The name-to-class table is
 * filled once in the static initializer and is only read afterwards. On the first request for a
 * name, getService looks up the class name, builds the instance by reflection with its no-argument
 * constructor, and keeps it in INSTANCES, so later calls for the same name get the same object.
 */
package kd.mmc.pdm.mservice;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @description: 微服务工厂，平台通过服务名取得本模块的微服务实例
 */
public class ServiceFactory {

    /** 服务名 -> 实现类 */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>();
    /** 服务名 -> 唯一实例 */
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    static {
        // Each key is the name callers pass to getService. Each class needs an accessible
        // no-argument constructor, or getService fails with IllegalStateException.
        SERVICE_MAP.put("BomQueryHelperService", "kd.mmc.pdm.mservice.BomQueryHelperServiceImpl");
        SERVICE_MAP.put("ManuVersionQueryHelperService", "kd.mmc.pdm.mservice.ManuVersionQueryHelperServiceImpl");
        SERVICE_MAP.put("ProcessRouteQueryHelperService", "kd.mmc.pdm.mservice.ProcessRouteQueryHelperServiceImpl");
        SERVICE_MAP.put("RouteMaterialQueryHelperService", "kd.mmc.pdm.mservice.RouteMaterialQueryHelperServiceImpl");
        SERVICE_MAP.put("CreateECNChangeBill", "kd.mmc.pdm.mservice.CreateECNChangeBillServiceImpl");
        SERVICE_MAP.put("ECNEstimateService", "kd.mmc.pdm.mservice.ECNEstimateServiceImpl");
        SERVICE_MAP.put("ProConifgListQueryHelperService", "kd.mmc.pdm.mservice.ProConifgListQueryHelperServiceImpl");
        SERVICE_MAP.put("SimulaMatchService", "kd.mmc.pdm.mservice.SimulaMatchServiceImpl");
        SERVICE_MAP.put("UpdateBomReplacePlan", "kd.mmc.pdm.mservice.UpdateBomReplacePlanServiceImpl");
        SERVICE_MAP.put("ToolRequireCardUpdateService", "kd.mmc.pdm.service.ToolRequireCardUpdateServiceImpl");
        SERVICE_MAP.put("BomSearchService", "kd.mmc.pdm.mservice.BomSearchServiceImpl");
    }

    private ServiceFactory() {
    }

    /**
     * 根据服务名取得服务实例
     * @param serviceName 服务名
     * @return 该服务实现类的唯一实例
     */
    public static Object getService(String serviceName) {
        // An unregistered name fails here with IllegalArgumentException before anything is created
        // or cached.
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            throw new IllegalArgumentException("No microservice registered under the name: " + serviceName);
        }
        // computeIfAbsent on the ConcurrentHashMap runs the factory at most once per name, even
        // under concurrent calls. If the factory throws, no entry is stored and the next call
        // tries again.
        return INSTANCES.computeIfAbsent(serviceName, name -> {
            try {
                return Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create microservice " + name + ": " + className, e);
            }
        });
    }
}
