/*
 * Runs before an upgrade SQL script: it submits ExcuteGenerateLanguageSynHistory.synHistoryData to
 * the platform thread pool as a background task in a requiresNew transaction. The hook does not
 * wait for the task and returns a fresh UpgradeResult, so its outcome is never passed back to the
 * upgrade caller.
 */
package kd.mmc.pdm.mservice;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.service.ExcuteGenerateLanguageSynHistory;

public class ExcuteSQLGenerateLanguageImpl implements IUpgradeService{


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        ThreadPools.executeOnce( "ExcuteSQLGenerateLanguageImpl", new Runnable(){
            @Override
            public void run() {
                try (TXHandle h1 =  TX.requiresNew()) {
                    UpgradeResult result = new UpgradeResult();
                    // Preset to failure so that an exception from synHistoryData still leaves an
                    // unsuccessful result for the finally block.
                    result.setSuccess(false);
                    try {
                        result = ExcuteGenerateLanguageSynHistory.synHistoryData();
                    }
                    finally {
                        // Marks the requiresNew transaction for rollback when the sync reports
                        // failure or throws, so partial writes are not committed.
                        if (!result.isSuccess()) {
                            h1.markRollback();
                        }
                    }
                }
            }
        });

        // Comes from the default constructor right away and is unrelated to the sync's own result.
        return new UpgradeResult();
    }
}
