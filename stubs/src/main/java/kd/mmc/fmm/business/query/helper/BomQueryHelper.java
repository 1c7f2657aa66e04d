/*
 * 替代品（replacement for the fmm app's query helpers）：在平台替身的业务数据存储上查询，只有本模块调用的成员。
 */
package kd.mmc.fmm.business.query.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料清单（pdm_mftbom，分录 entry）查询
 */
public class BomQueryHelper {

    private static final String ENTITY = "pdm_mftbom";

    private BomQueryHelper() {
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

    public static DynamicObject getBomFromCache(DynamicObject material, Long orgID, DynamicObject manuversion,
            Set<Long> bomTypeIDSet, Date expendbomtime, String selectProperties, String orderByStr) {
        return getBomFromCache(material, orgID, manuversion, bomTypeIDSet, expendbomtime, selectProperties, orderByStr, null, null);
    }

    public static DynamicObject getBomFromCache(DynamicObject material, Long orgID, DynamicObject manuversion,
            Set<Long> bomTypeIDSet, Date expendbomtime, String selectProperties, String orderByStr, DynamicObject auxproperty) {
        return getBomFromCache(material, orgID, manuversion, bomTypeIDSet, expendbomtime, selectProperties, orderByStr, auxproperty, null);
    }

    /**
     * 该物料、组织下，属于所给 BOM 类型（为空时不限），有生产版本时为该版本，在所给时间有效的分录，
     * 有辅助属性、配置号时为该辅助属性、配置号的物料清单；按 orderByStr 排序取第一个
     */
    public static DynamicObject getBomFromCache(DynamicObject material, Long orgID, DynamicObject manuversion,
            Set<Long> bomTypeIDSet, Date expendbomtime, String selectProperties, String orderByStr,
            DynamicObject auxproperty, Long configuredcodeID) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("material", QCP.equals, material));
        filters.add(new QFilter("createorg", QCP.equals, orgID));
        if (bomTypeIDSet != null && !bomTypeIDSet.isEmpty()) {
            filters.add(new QFilter("type", QCP.in, bomTypeIDSet));
        }
        if (manuversion != null) {
            filters.add(new QFilter("version", QCP.equals, manuversion));
        }
        filters.add(new QFilter("entry.entryvaliddate", QCP.less_equals, expendbomtime));
        filters.add(new QFilter("entry.entryinvaliddate", QCP.large_equals, expendbomtime));
        if (auxproperty != null) {
            filters.add(new QFilter("auxproperty", QCP.equals, auxproperty));
        }
        if (configuredcodeID != null && configuredcodeID != 0L) {
            filters.add(new QFilter("configuredcode", QCP.equals, configuredcodeID));
        }
        DynamicObject[] boms = BusinessDataServiceHelper.load(ENTITY, selectProperties, filters.toArray(new QFilter[0]), orderByStr);
        return boms.length == 0 ? null : boms[0];
    }

    /**
     * 分录 ID -> 该 BOM 分录行
     */
    public static Map<Long, DynamicObject> getBomEntryFromCache(Set<Long> bomentryIDSet) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        QFilter filter = new QFilter("entry.id", QCP.in, bomentryIDSet);
        for (DynamicObject bom : BusinessDataServiceHelper.load(ENTITY, "entry.id", new QFilter[] {filter})) {
            for (DynamicObject row : bom.getDynamicObjectCollection("entry")) {
                if (bomentryIDSet.contains(row.getLong("id"))) {
                    result.put(row.getLong("id"), row);
                }
            }
        }
        return result;
    }
}
