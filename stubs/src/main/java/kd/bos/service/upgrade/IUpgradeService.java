/*
 * 平台替身（stand-in for the platform）：升级服务接口，由平台的升级程序调用。
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
