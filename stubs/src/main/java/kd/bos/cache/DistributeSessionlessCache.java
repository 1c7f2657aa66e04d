/*
 * 平台替身（stand-in for the platform）：分布式缓存的一个区域，存于内存，到期失效。
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    /**
     * @param timeout 有效秒数
     */
    public void put(String key, String value, int timeout) {
        entries.put(key, new Object[] {value, System.currentTimeMillis() + timeout * 1000L});
    }

    public String get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return (String) entry[0];
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
