/*
 * 平台替身（stand-in for the platform）：过滤条件，在内存中对业务数据对象求值。
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 属性 比较符 值。带点的属性路径穿过引用对象与分录行；一组条件中经同一分录的条件须由该分录的同一行满足；
 * 引用对象按主键比较；数字与字符串按值比较（"123" 等于 123），空的引用或数字等于 0；空格不做裁剪。
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * 对象是否满足本条件（含 and / or 连接的条件，自左向右）
     */
    public boolean matches(DynamicObject obj) {
        boolean result = matchSelf(obj);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).matches(obj);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /**
     * 对象是否满足全部条件：表头条件各自满足，经同一分录的条件由该分录的某一行全部满足
     */
    public static boolean matchesAll(DynamicObject obj, QFilter[] filters) {
        Map<String, List<QFilter>> byEntry = new LinkedHashMap<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            String entry = filter == null ? null : filter.property.split("\\.")[0];
            if (filter != null && filter.nests.isEmpty() && obj.get(entry) instanceof DynamicObjectCollection) {
                byEntry.computeIfAbsent(entry, e -> new ArrayList<>()).add(filter);
            } else if (filter != null && !filter.matches(obj)) {
                return false;
            }
        }
        for (Map.Entry<String, List<QFilter>> entry : byEntry.entrySet()) {
            if (!anyRowMatches(obj, entry.getKey(), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean anyRowMatches(DynamicObject obj, String entry, List<QFilter> filters) {
        for (DynamicObject row : (DynamicObjectCollection) obj.get(entry)) {
            DynamicObject oneRow = new DynamicObject(obj.getEntityName());
            oneRow.getValues().putAll(obj.getValues());
            DynamicObjectCollection rows = new DynamicObjectCollection(entry);
            rows.add(row);
            oneRow.set(entry, rows);
            boolean all = true;
            for (QFilter filter : filters) {
                all = all && filter.matches(oneRow);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private boolean matchSelf(DynamicObject obj) {
        for (Object actual : pathValues(obj, property)) {
            if (compare(actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case QCP.equals:
                return valueEquals(actual, value);
            case QCP.not_equals:
                return !valueEquals(actual, value);
            case QCP.in:
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                for (Object v : values) {
                    if (valueEquals(actual, v)) {
                        return true;
                    }
                }
                return false;
            case QCP.less_equals:
                return actual != null && value != null && compareValues(actual, value) <= 0;
            case QCP.large_equals:
                return actual != null && value != null && compareValues(actual, value) >= 0;
            default:
                // Only the five signs above are evaluated here; the platform's filter also accepts
                // other signs such as like, which this stub rejects with an exception.
                throw new IllegalArgumentException("unsupported compare sign: " + cp);
        }
    }

    /**
     * 路径上的全部取值：分录展开为各行，引用对象取其主键
     */
    public static List<Object> pathValues(DynamicObject obj, String path) {
        List<Object> current = new ArrayList<>();
        current.add(obj);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                Object v = ((DynamicObject) o).get(name);
                if (v instanceof Collection) {
                    next.addAll((Collection<?>) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        List<Object> result = new ArrayList<>(current.size());
        for (Object o : current) {
            result.add(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
        }
        return result;
    }

    public static boolean valueEquals(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || (other instanceof Number && toNumber(other).signum() == 0);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toNumber(a);
            BigDecimal y = toNumber(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    /**
     * 空值在前
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return ((Comparable) a.toString()).compareTo(b.toString());
    }

    private static BigDecimal toNumber(Object o) {
        try {
            return new BigDecimal(o.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
