/*
 * 替代品（replacement for the fmm app's query helpers）：在平台替身的业务数据存储上查询，只有本模块调用的成员。
 */
package kd.mmc.fmm.business.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 工艺路线物料清单（pdm_promaterdtb）查询
 */
public class ProMaterdtbQueryHelper {

    private static final String ENTITY = "pdm_promaterdtb";

    private ProMaterdtbQueryHelper() {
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
     * 该 BOM 与该工艺路线的物料分配
     */
    public static DynamicObject getRoutMaterialDtbFromCache(Long bomID, Long routID) {
        return DataCacheQuery.single(ENTITY, new QFilter[] {new QFilter("bom", "=", bomID),
                new QFilter("route", "=", routID)});
    }
}
