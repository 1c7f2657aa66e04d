/*
 * 替代品（replacement for the fmm app's query helpers）：在平台替身的业务数据存储上查询，只有本模块调用的成员。
 */
package kd.mmc.fmm.business.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 生产版本（pdm_manuversion）查询
 */
public class ManuVersionQueryHelper {

    private static final String ENTITY = "pdm_manuversion";

    private ManuVersionQueryHelper() {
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
}
