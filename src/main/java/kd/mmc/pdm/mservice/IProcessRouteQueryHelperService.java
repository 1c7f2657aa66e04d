/*
 * Declares process route lookups by id set, single id, manufacturing material with org, or filter
 * array; ServiceFactory serves it as ProcessRouteQueryHelperService.
 */
package kd.mmc.pdm.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * @description:工艺路线主档查询工具类-服务接口
 */
public interface IProcessRouteQueryHelperService {

    Map<Object, DynamicObject> queryProcessRouteCacheBySet(Set<Object> idSet);

    DynamicObject queryProcessRouteCacheById(Object id);

    DynamicObject queryProcessRouteCacheByMaterial(DynamicObject mftmaterial, DynamicObject org);

    DynamicObject queryProcessRouteCacheByQFilter(QFilter[] filters);
}
