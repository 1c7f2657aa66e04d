/*
 * Declares lookups of the route material list by id set, single id, a BOM and route id pair, or
 * filter array; ServiceFactory registers it as RouteMaterialQueryHelperService.
 */
package kd.mmc.pdm.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * @description:工艺路线物料清单查询工具类-服务接口
 */
public interface IRouteMaterialQueryHelperService {

    Map<Object, DynamicObject> queryRouteMaterialCacheBySet(Set<Object> idSet);

    DynamicObject queryRouteMaterialCacheById(Object id);

    DynamicObject queryRouteMaterialCacheByBom(Long bomID, Long routID);

    DynamicObject queryRouteMaterialCacheByQFilter(QFilter[] filters);
}
