/*
 * 替代品（replacement for the fmm app's query helpers）：在平台替身的业务数据存储上查询，只有本模块调用的成员。
 */
package kd.mmc.fmm.business.query.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 各查询工具共用的按 ID 集合、按 ID、按过滤条件取数
 */
final class DataCacheQuery {

    private DataCacheQuery() {
    }

    /**
     * ID -> 对象，不存在的 ID 不返回
     */
    static Map<Object, DynamicObject> bySet(String entity, Set<Object> idSet) {
        if (idSet == null) {
            return new LinkedHashMap<>();
        }
        return BusinessDataServiceHelper.loadFromCache(idSet.toArray(), entity);
    }

    static DynamicObject byId(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * 第一个满足条件的对象，没有时为 null
     */
    static DynamicObject single(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, "id", filters);
    }
}
