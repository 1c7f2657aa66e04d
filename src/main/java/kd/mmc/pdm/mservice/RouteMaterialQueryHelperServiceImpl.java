/*
 * Exposes routing material-list cache lookups as a service, with each method delegating unchanged
 * to a static ProMaterdtbQueryHelper method. Lookups go by ID set, by single ID, by filter array,
 * or by a BOM ID and route ID pair.
 */
package kd.mmc.pdm.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mmc.fmm.business.query.helper.ProMaterdtbQueryHelper;

/**
 * @description:工艺路线物料清单查询工具类-服务化
 */
public class RouteMaterialQueryHelperServiceImpl implements IRouteMaterialQueryHelperService {

    /**
     * 根据ID集合批量获取工艺路线物料清单缓存数据
     * @param idSet
     * @return
     */
    @Override
    public Map<Object, DynamicObject> queryRouteMaterialCacheBySet(Set<Object> idSet){
        return ProMaterdtbQueryHelper.getDataCacheBySet(idSet);
    }

    /**
     * 根据ID从缓存当中获取单个工艺路线物料清单
     * @param id
     * @return
     */
    @Override
    public DynamicObject queryRouteMaterialCacheById(Object id){
        return ProMaterdtbQueryHelper.getDataCacheByID(id);
    }

    /**
     * 根据BOMID和工艺路线ID信息从缓存数据中获取唯一值
     * @param bomID
     * @param routID
     * @return
     */
    @Override
    public DynamicObject queryRouteMaterialCacheByBom(Long bomID,Long routID){
        // The BOM ID goes first and the route ID second, the same order this method receives them
        // in.
        return ProMaterdtbQueryHelper.getRoutMaterialDtbFromCache(bomID,routID);
    }

    /**
     * 根据过滤条件从缓存当中获取单个工艺路线物料清单
     * @param filters
     * @return
     */
    @Override
    public DynamicObject queryRouteMaterialCacheByQFilter(QFilter[] filters){
        return ProMaterdtbQueryHelper.getSingleDataCacheByQFilter(filters);
    }
}
