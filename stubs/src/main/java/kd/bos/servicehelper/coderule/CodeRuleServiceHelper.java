/*
 * 平台替身（stand-in for the platform）：编码规则，每个实体一个流水号。
 */
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        // obj and orgId are ignored here, unlike the platform's coding rules, which can use both.
        long next = SEQUENCES.computeIfAbsent(entity, e -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", entity.toUpperCase(), next);
    }
}
