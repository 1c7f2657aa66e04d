/*
 * 平台替身（stand-in for the platform）：多语言资源，直接返回给出的文本。
 */
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    /**
     * The args are ignored here, so placeholders stay unfilled, whereas the platform formats the
     * args into the loaded text.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
