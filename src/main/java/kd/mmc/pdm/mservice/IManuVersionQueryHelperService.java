/*
 * Declares production version lookups by id set, single id or filter array; ServiceFactory serves
 * it as ManuVersionQueryHelperService.
 */
package kd.mmc.pdm.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * @description:生产版本查询工具类-服务接口
 */
public interface IManuVersionQueryHelperService {

    Map<Object, DynamicObject> queryManuVersionCacheBySet(Set<Object> idSet);

    DynamicObject queryManuVersionCacheById(Object id);

    DynamicObject queryManuVersionCacheByQFilter(QFilter[] filters);
}
