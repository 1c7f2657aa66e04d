/*
 * Declares BOM lookups by a set of ids, a single id, a filter array or BOM entry ids. It also
 * declares a lookup by material with org, production version, allowed BOM types, an expansion
 * date, the fields to select and an ordering. ServiceFactory serves it as BomQueryHelperService.
 */
package kd.mmc.pdm.mservice;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * @description:物料清单查询工具类-服务接口
 */
public interface IBomQueryHelperService {

    Map<Object, DynamicObject> queryBomCacheBySet(Set<Object> idSet);

    DynamicObject queryBomCacheById(Object id);

    DynamicObject queryBomCacheByMaterial(DynamicObject material, Long orgID, DynamicObject manuversion,
            Set<Long> bomTypeIDSet, Date expendbomtime, String selectProperties, String orderByStr);

    DynamicObject queryBomCacheByQFilter(QFilter[] filters);

    Map<Long, DynamicObject> queryBomEntryBySet(Set<Long> bomentryIDSet);

    /**
     * Adds an auxiliary property to the material lookup's arguments.
     */
    DynamicObject queryBomCacheByMaterial(DynamicObject material, Long orgID, DynamicObject manuversion,
            Set<Long> bomTypeIDSet, Date expendbomtime, String selectProperties, String orderByStr,
            DynamicObject auxproperty);

    /**
     * Adds a configured code id on top of the auxiliary property.
     */
    DynamicObject queryBomCacheByMaterial(DynamicObject material, Long orgID, DynamicObject manuversion,
            Set<Long> bomTypeIDSet, Date expendbomtime, String selectProperties, String orderByStr,
            DynamicObject auxproperty, Long configuredcodeID);
}
