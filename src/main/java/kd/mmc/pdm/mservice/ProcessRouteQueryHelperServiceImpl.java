/*
 * Exposes process-route cache lookups as a service by forwarding each call unchanged to a static
 * ProcessRouteQueryHelper method. Lookups go by ID set, by single ID, by filter array, or by a
 * manufacturing material and organisation pair.
 */
package kd.mmc.pdm.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mmc.fmm.business.query.helper.ProcessRouteQueryHelper;

/**
 * @description:工艺路线主档查询工具类-服务化
 */
public class ProcessRouteQueryHelperServiceImpl implements IProcessRouteQueryHelperService {

    /**
     * 根据ID集合批量获取工艺路线缓存数据
     * @param idSet
     * @return
     */
    @Override
    public Map<Object, DynamicObject> queryProcessRouteCacheBySet(Set<Object> idSet){
        return ProcessRouteQueryHelper.getDataCacheBySet(idSet);
    }

    /**
     * 根据ID从缓存当中获取单个工艺路线
     * @param id
     * @return
     */
    @Override
    public DynamicObject queryProcessRouteCacheById(Object id){
        return ProcessRouteQueryHelper.getDataCacheByID(id);
    }

    /**
     * 根据物料和组织信息从缓存数据中获取唯一值
     * @param mftmaterial
     * @param org
     * @return
     */
    @Override
    public DynamicObject queryProcessRouteCacheByMaterial(DynamicObject mftmaterial, DynamicObject org){
        // Material and organisation are passed as whole objects; turning them into a route is left
        // entirely to getRouteFromCache.
        return ProcessRouteQueryHelper.getRouteFromCache(mftmaterial,org);
    }

    /**
     * 根据过滤条件从缓存当中获取单个工艺路线
     * @param filters
     * @return
     */
    @Override
    public DynamicObject queryProcessRouteCacheByQFilter(QFilter[] filters){
        return ProcessRouteQueryHelper.getSingleDataCacheByQFilter(filters);
    }
}
