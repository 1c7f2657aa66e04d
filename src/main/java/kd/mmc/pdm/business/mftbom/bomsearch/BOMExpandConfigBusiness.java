/*
 * Reads one expand-settings record into a map from field name to values numbered from 1, then
 * answers two questions from that map: which BOM types apply to a purpose, and which version rule
 * to use. The two loaders differ only in how they find the record. toMap flattens every property:
 * a collection gives one numbered value per non-null element, and an object gives its primary key.
 * The class has only static helpers.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description: BOM展开设置（mpdm_bomexpandconfig）：版本规则 versionrule，各用途的BOM类型（多选）：
 * probomtype 普通物料（A）、superbomtype 配置类物料无配置编码（B）、orderbomtype 配置类物料有配置编码（C）
 */
public class BOMExpandConfigBusiness {

    private static final String ENTITY = "mpdm_bomexpandconfig";

    private BOMExpandConfigBusiness() {
    }

    /**
     * 空为 0；对象取其ID；数字或数字文本取其值
     */
    public static long getLongValue(Object value) {
        // The checks run in this order: an object gives its id, a number gives its long value, and
        // any other value is read as trimmed text. For example, " 42 " gives 42, and non-numeric
        // text throws NumberFormatException from Long.parseLong.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    /**
     * @return 字段 -> 自 1 编号的值（多选字段各值依次编号，对象取其ID）；没有该设置时为 null
     */
    public static Map<String, TreeMap<Integer, Object>> getBomExpandConfig(Long id) {
        return toMap(BusinessDataServiceHelper.loadSingle(id, ENTITY));
    }

    /**
     * 按编码取已审核、可用的展开设置，同 getBomExpandConfig
     */
    public static Map<String, TreeMap<Integer, Object>> getBomExpandConfigByNum(String number) {
        // A record matches only when its number is equal, its status is "C" and enable is "1";
        // when none matches, toMap returns null.
        return toMap(BusinessDataServiceHelper.loadSingle(ENTITY, "id", new QFilter[] {new QFilter("number", QCP.equals, number),
                new QFilter("status", QCP.equals, "C"), new QFilter("enable", QCP.equals, "1")}));
    }

    private static Map<String, TreeMap<Integer, Object>> toMap(DynamicObject config) {
        if (config == null) {
            return null;
        }
        Map<String, TreeMap<Integer, Object>> map = new HashMap<>();
        // Every property becomes a key, so an empty property still maps to an empty TreeMap rather
        // than being missing.
        for (Map.Entry<String, Object> field : config.getValues().entrySet()) {
            TreeMap<Integer, Object> values = new TreeMap<>();
            Object value = field.getValue();
            // A single value is wrapped so it goes through the same loop as a collection. For
            // example, a multi-select of three types becomes {1:id1, 2:id2, 3:id3}. Because the
            // key is size + 1, skipped nulls leave no gaps in the numbering.
            for (Object one : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value)) {
                if (one != null) {
                    values.put(values.size() + 1, one instanceof DynamicObject ? ((DynamicObject) one).getPkValue() : one);
                }
            }
            map.put(field.getKey(), values);
        }
        return map;
    }

    /**
     * 该用途（A、B、C）的BOM类型，没有时为空集合
     */
    public static Set<Long> getBomTypeOfPurpose(Map<String, TreeMap<Integer, Object>> configMap, String purpose) {
        // An unknown purpose sets field to null; the lookup then finds nothing and the method
        // returns an empty set.
        String field = "A".equals(purpose) ? "probomtype" : "B".equals(purpose) ? "superbomtype" : "C".equals(purpose) ? "orderbomtype" : null;
        Set<Long> types = new HashSet<>();
        TreeMap<Integer, Object> values = configMap.get(field);
        for (Object type : values == null ? Collections.emptyList() : values.values()) {
            // Each value goes through getLongValue, and equal IDs collapse into one element of the
            // set.
            types.add(getLongValue(type));
        }
        return types;
    }

    /**
     * 版本规则，为空时为 "A"（按分录指定的版本展开）
     */
    public static String getExpandVerConfig(Map<String, TreeMap<Integer, Object>> configMap) {
        TreeMap<Integer, Object> values = configMap.get("versionrule");
        // Only the value numbered 1 is used; for a multi-value field, the later values are
        // ignored.
        Object rule = values == null || values.isEmpty() ? null : values.firstEntry().getValue();
        // Both a missing value and a blank one fall back to "A".
        return rule == null || rule.toString().trim().isEmpty() ? "A" : rule.toString();
    }
}
