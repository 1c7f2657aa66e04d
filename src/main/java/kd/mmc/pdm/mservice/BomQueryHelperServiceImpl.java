package kd.mmc.pdm.mservice;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mmc.fmm.business.query.helper.BomQueryHelper;

/**
 * @description:物料清单查询工具类-服务化
 */
public class BomQueryHelperServiceImpl implements IBomQueryHelperService {

    /**
     * 根据ID集合批量获取物料清单缓存数据
     * @param idSet
     * @return
     */
    @Override
    public Map<Object, DynamicObject> queryBomCacheBySet(Set<Object> idSet){
        // Thin delegate to BomQueryHelper; the key type and the handling of empty or null ID sets
        // are whatever that helper returns.
        return BomQueryHelper.getDataCacheBySet(idSet);
    }

    /**
     * 根据ID从缓存当中获取单个物料清单
     * @param id
     * @return
     */
    @Override
    public DynamicObject queryBomCacheById(Object id){
        // Returns the helper's result unchanged, including null when no cached entry exists for
        // the ID.
        return BomQueryHelper.getDataCacheByID(id);
    }

    /**
     * 根据物料属性匹配物料清单
     * @param material 物料
     * @param orgID 库存组织
     * @param manuversion 生产版本
     * @param bomTypeIDSet 物料清单类型
     * @param expendbomtime 有效时间
     * @param selectProperties 查询字段
     * @param orderByStr 排序规则
     * @return
     */
    @Override
    public DynamicObject queryBomCacheByMaterial(DynamicObject material,
                                                 Long orgID,
                                                 DynamicObject manuversion,
                                                 Set<Long> bomTypeIDSet,
                                                 Date expendbomtime,
                                                 String selectProperties,
                                                 String orderByStr){
        // Seven-argument variant; it matches without auxiliary property or configured code and
        // passes every argument through unchanged.
        return BomQueryHelper.getBomFromCache(material,orgID,manuversion,bomTypeIDSet,expendbomtime,selectProperties,orderByStr);
    }

    /**
     * 根据过滤条件获取单个物料清单缓存
     * @param filters
     * @return
     */
    @Override
    public DynamicObject queryBomCacheByQFilter(QFilter[] filters){
        // Forwards the filter array as-is; which single record is chosen when several match is
        // decided by the helper.
        return BomQueryHelper.getSingleDataCacheByQFilter(filters);
    }

    /**
     * 根据BOM条目获取条目数据
     * @param bomentryIDSet
     * @return
     */
    @Override
    public Map<Long, DynamicObject> queryBomEntryBySet(Set<Long> bomentryIDSet){
        // Entry IDs are Long here, unlike the Object-keyed header lookups above, and the map keys
        // follow the same type.
        return BomQueryHelper.getBomEntryFromCache(bomentryIDSet);
    }

    /**
     * 根据物料属性匹配物料清单
     *
     * @param material         物料
     * @param orgID            库存组织
     * @param manuversion      生产版本
     * @param bomTypeIDSet     物料清单类型
     * @param expendbomtime    有效时间
     * @param selectProperties 查询字段
     * @param orderByStr       排序规则
     * @return
     */
    @Override
    public DynamicObject queryBomCacheByMaterial(DynamicObject material, Long orgID, DynamicObject manuversion, Set<Long> bomTypeIDSet, Date expendbomtime, String selectProperties, String orderByStr, DynamicObject auxproperty) {
        // Same matching as the seven-argument overload, but also narrows by auxiliary property.
        return BomQueryHelper.getBomFromCache(material,orgID,manuversion,bomTypeIDSet,expendbomtime,selectProperties,orderByStr,auxproperty);
    }

    /**
     * @param material         物料，必填
     * @param orgID            库存组织，必填
     * @param manuversion      生产版本，可空
     * @param bomTypeIDSet     物料清单类型，必填
     * @param expendbomtime    有效时间，必填
     * @param selectProperties 查询字段，必填
     * @param orderByStr       排序规则，必填
     * @param auxproperty      辅助属性
     * @param configuredcodeID 商品配置号
     * @return
     */
    @Override
    public DynamicObject queryBomCacheByMaterial(DynamicObject material, Long orgID, DynamicObject manuversion, Set<Long> bomTypeIDSet, Date expendbomtime, String selectProperties, String orderByStr, DynamicObject auxproperty, Long configuredcodeID) {
        // Widest overload: adds the configured code ID on top of the auxiliary property and
        // forwards everything to the helper.
        return BomQueryHelper.getBomFromCache(material,orgID,manuversion,bomTypeIDSet,expendbomtime,selectProperties,orderByStr,auxproperty, configuredcodeID);
    }
}
