/*
 * 平台替身（stand-in for the platform）：制造公共参数；BOM 展开时间参数取系统属性 kd.bos.ext.mmc.bomexpandtime，未设时为 false。
 */
package kd.bos.ext.mmc.business.query.helper;

public class MmcCommonHelper {

    private MmcCommonHelper() {
    }

    /**
     * BOM 展开是否精确到时间（否则只到日期）
     */
    public static boolean IsBomExpandTime() {
        return Boolean.getBoolean("kd.bos.ext.mmc.bomexpandtime");
    }
}
