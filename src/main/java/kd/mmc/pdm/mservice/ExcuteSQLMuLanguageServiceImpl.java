/*
 * Runs before an upgrade SQL script: it hands ExcuteSQLMuLanguageSynHistory.synHistoryData to the
 * thread pool as a background task running in its own new transaction. It returns a fresh
 * UpgradeResult without waiting for the task.
 */
package kd.mmc.pdm.mservice;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.service.ExcuteSQLMuLanguageSynHistory;

public class ExcuteSQLMuLanguageServiceImpl implements IUpgradeService{

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        ThreadPools.executeOnce( "ExcuteSQLMuLanguageServiceImpl", new Runnable(){
            @Override
            public void run() {
                try (TXHandle h1 =  TX.requiresNew()) {
                    UpgradeResult result = new UpgradeResult();
                    // Preset to failure so that if synHistoryData throws, the check in finally
                    // still sees an unsuccessful result.
                    result.setSuccess(false);
                    try {
                        result = ExcuteSQLMuLanguageSynHistory.synHistoryData();
                    }
                    finally {
                        // Marks the new transaction for rollback whenever the sync did not report
                        // success, so its writes are discarded.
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
