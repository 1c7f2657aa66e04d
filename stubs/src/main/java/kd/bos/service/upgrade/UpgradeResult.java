/*
 * 平台替身（stand-in for the platform）：升级结果；设置前 success 为 true（升级程序把新结果当作成功）。
 */
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success = true;
    private String log;
    private String errorInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
