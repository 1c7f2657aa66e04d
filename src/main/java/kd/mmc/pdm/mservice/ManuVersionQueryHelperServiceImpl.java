/*
 * Exposes production-version cache lookups as a service. Each of the three methods forwards its
 * arguments straight to the matching static ManuVersionQueryHelper method and returns that result
 * unchanged: by ID set, by single ID or by filter array.
 */
package kd.mmc.pdm.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mmc.fmm.business.query.helper.ManuVersionQueryHelper;

/**
 * @description:生产版本查询工具类-服务化
 */
public class ManuVersionQueryHelperServiceImpl implements IManuVersionQueryHelperService {

    /**
     * 根据ID集合批量获取生产版本缓存数据
     * @param idSet
     * @return
     */
    @Override
    public Map<Object, DynamicObject> queryManuVersionCacheBySet(Set<Object> idSet){
        return ManuVersionQueryHelper.getDataCacheBySet(idSet);
    }

    /**
     * 根据ID从缓存当中获取单个生产版本
     * @param id
     * @return
     */
    @Override
    public DynamicObject queryManuVersionCacheById(Object id){
        return ManuVersionQueryHelper.getDataCacheByID(id);
    }

    /**
     * 根据过滤条件获取单个生产版本缓存
     * @param filters
     * @return
     */
    @Override
    public DynamicObject queryManuVersionCacheByQFilter(QFilter[] filters){
        return ManuVersionQueryHelper.getSingleDataCacheByQFilter(filters);
    }
}
