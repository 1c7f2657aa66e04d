/*
 * 平台替身（stand-in for the platform）：多语言文本。
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 多语言文本：语种 -> 文本；toString 取中文（zh_CN）文本
 */
public class OrmLocaleValue {

    private final Map<String, String> items = new LinkedHashMap<>();

    public void setItem(String localeId, String text) {
        items.put(localeId, text);
    }

    public String getItem(String localeId) {
        return items.get(localeId);
    }

    @Override
    public String toString() {
        // Always gives the zh_CN text here; the platform uses the current language.
        return items.get("zh_CN");
    }
}
