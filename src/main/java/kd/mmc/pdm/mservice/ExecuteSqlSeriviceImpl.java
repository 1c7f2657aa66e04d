/*
 * Runs before an upgrade SQL script: it submits DealWareHouseService.deleteWareHouse to the thread
 * pool, to run in a new transaction. The deletion is rolled back when it throws or reports
 * failure, and the hook returns a fresh UpgradeResult at once.
 */
package kd.mmc.pdm.mservice;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.service.DealWareHouseService;

/**
 * @description: 在线删除仓库基础资料数据
 */
public class ExecuteSqlSeriviceImpl implements IUpgradeService{

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        ThreadPools.executeOnce( "ExecuteSqlSeriviceImp", new Runnable(){
           @Override
           public void run() {
               try (TXHandle h1 =  TX.requiresNew()) {
                   UpgradeResult result = new UpgradeResult();
                   // Starts as failed, so an exception from deleteWareHouse still leads to
                   // rollback in the finally block.
                   result.setSuccess(false);
                   try {
                       result = DealWareHouseService.deleteWareHouse();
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
