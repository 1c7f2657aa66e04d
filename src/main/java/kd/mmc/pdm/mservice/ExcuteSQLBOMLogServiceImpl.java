/*
 * Runs before an upgrade SQL script: it schedules SyncBatchBOMLogDataService.handleHistoryLog as a
 * background task on the platform thread pool, inside its own new transaction. The hook returns a
 * fresh UpgradeResult at once, so the caller never sees how the task went.
 */
package kd.mmc.pdm.mservice;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.service.SyncBatchBOMLogDataService;

public class ExcuteSQLBOMLogServiceImpl implements IUpgradeService{

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The task is handed to the pool under this name, and the method does not wait for it to
        // finish.
        ThreadPools.executeOnce( "ExcuteSQLBOMLogServiceImpl", new Runnable(){
            @Override
            public void run() {
                try (TXHandle h1 =  TX.requiresNew()) {
                    UpgradeResult result = new UpgradeResult();
                    result.setSuccess(false);
                    try {
                        result = SyncBatchBOMLogDataService.handleHistoryLog();
                    }
                    finally {
                        // Rolls back the new transaction when the result reports failure; if
                        // handleHistoryLog throws, result is still the failed result set above.
                        if (!result.isSuccess()) {
                            h1.markRollback();
                        }
                    }
                }
            }
        });

        // Built by the default constructor and returned immediately, so it reflects nothing about
        // handleHistoryLog.
        return new UpgradeResult();
    }
}
