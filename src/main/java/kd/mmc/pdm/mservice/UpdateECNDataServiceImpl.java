/*
 * Runs before an upgrade SQL script: it hands ECNDataUpdateService.exec to the thread pool as a
 * background task in its own new transaction and returns a fresh UpgradeResult without waiting.
 * The transaction is rolled back when exec throws or returns an unsuccessful result.
 */
package kd.mmc.pdm.mservice;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.service.ECNDataUpdateService;

/**
 * @description:ECN变更单在线更新数据脚本
 */
public class UpdateECNDataServiceImpl implements IUpgradeService{

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        ThreadPools.executeOnce( "UpdateECNDataServiceImpl", new Runnable(){
            @Override
            public void run() {
                try (TXHandle h1 =  TX.requiresNew()) {
                    UpgradeResult result = new UpgradeResult();
                    // Preset to failure so that an exception from exec still triggers the rollback
                    // in finally.
                    result.setSuccess(false);
                    try {
                        result = ECNDataUpdateService.exec();
                    }
                    finally {
                        if (!result.isSuccess()) {
                            h1.markRollback();
                        }
                    }
                }
            }
        });

        return new UpgradeResult();
    }
}
