/*
 * 替代品（replacement for the fmm app's query helpers）：在平台替身的业务数据存储上查询，只有本模块调用的成员。
 */
package kd.mmc.fmm.business.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 工艺路线（pdm_route）查询
 */
public class ProcessRouteQueryHelper {

    private static final String ENTITY = "pdm_route";

    private ProcessRouteQueryHelper() {
    }

    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> idSet) {
        return DataCacheQuery.bySet(ENTITY, idSet);
    }

    public static DynamicObject getDataCacheByID(Object id) {
        return DataCacheQuery.byId(ENTITY, id);
    }

    public static DynamicObject getSingleDataCacheByQFilter(QFilter[] filters) {
        return DataCacheQuery.single(ENTITY, filters);
    }

    /**
     * 该物料在该组织下的工艺路线
     */
    public static DynamicObject getRouteFromCache(DynamicObject material, DynamicObject org) {
        return DataCacheQuery.single(ENTITY, new QFilter[] {new QFilter("material", "=", material),
                new QFilter("createorg", "=", org)});
    }
}
