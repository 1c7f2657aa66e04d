/*
 * Runs a one-time background job that, when the ECO entry table exists, issues four UPDATE
 * statements on the "scm" route to fill estimate status, cost start date and actual time on
 * T_FMM_ECOBOMENTRY rows. beforeExecuteSqlWithResult hands the work to ThreadPools.executeOnce
 * inside a new transaction and gives back a fresh UpgradeResult that carries nothing from that
 * work. exec calls execSql and reports success; if exec throws, the transaction is marked for
 * rollback. execSql checks whether T_PDM_ECOTYPE has fstatustype to pick one of two forms of the
 * first statement, then runs the other three in a fixed order.
 */
package kd.mmc.pdm.mservice;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;

/**
 * 说明: 升级时，更新工程变更单分录相关数据<br>
 */
public class UpdateECNEntryDataServiceImpl implements IUpgradeService {
	private static final Log logger = LogFactory.getLog(UpdateECNEntryDataServiceImpl.class);
	/**业务库路由*/
	public static final DBRoute scmDBRoute = new DBRoute("scm");
	
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// The key names the task so that executeOnce runs it a single time; the whole update runs
		// inside this Runnable rather than on the calling thread.
		ThreadPools.executeOnce("UpdateECNEntryDataServiceImpl", new Runnable() {
			public void run() {
				// requiresNew opens a separate transaction, so these updates commit or roll back
				// on their own when the handle is closed.
				TXHandle txHandle = TX.requiresNew();
				try {
					UpgradeResult result = new UpgradeResult();
					result.setSuccess(false);
					//升级内容封装成方法
					try {
						result = exec();
					} finally {
						// If exec() throws, result is still the failed UpgradeResult built above,
						// so the updates are rolled back.
						if (!result.isSuccess()) {
							//标记事务回滚
							txHandle.markRollback();
						}
					}
				} finally {
					// Closing the handle ends the transaction; a handle marked for rollback is
					// undone here, otherwise the updates are kept.
					if (txHandle != null) {
						txHandle.close();
					}
				}

			}
		});
		// The caller receives this new result, not the one exec produced inside the task.
		return new UpgradeResult();

	}
	
	/**
	 * 判断表是否存在字段名
	 * @param dbRoute dbRoute
	 * @param table table
	 * @param field field
	 * @return boolean
	 */
	public boolean isExistsColumn(DBRoute dbRoute,String table,String field) {
		// Stays false when the table is missing, when it has no columns, or when no column name
		// matches.
		boolean isflag = false;
		if(isExistsTable(dbRoute, table)) {
			// Matching ignores case, so "FSTATUSTYPE" and "fstatustype" both count as present.
			List<String> list = DB.getColumnNames(scmDBRoute, table);
			for(String columnName:list) {
				if(columnName.equalsIgnoreCase(field)) {
					isflag = true;
					break;
				}
			}
		}
		return isflag;
	}
	
	/**
	 * 判断表是否存在
	 * @param dbRoute dbRoute
	 * @param table table
	 * @return boolean
	 */
	public boolean isExistsTable(DBRoute dbRoute,String table) {
		return DB.exitsTable(scmDBRoute, table);
	}
	
	
	/**
	 * Always reports success once execSql returns; any exception from the SQL leaves the method
	 * before the result is built.
	 */
	public UpgradeResult exec() {
		logger.info("begin exec UpdateECNEntryDataServiceImpl data ...");
		//升级校验判断 fstatustype 字段是否存在，执行不同的SQL
		execSql();
		UpgradeResult result = new UpgradeResult();
		result.setSuccess(true);
		result.setLog("update sql successful");
		return result;
	}
	
	/**
	 * 升级SQL执行逻辑<br>
	 */
	public void execSql() {
		// One builder is reused for all four statements and cleared with setLength(0) before each
		// new one.
		StringBuilder sb = new StringBuilder();
		/*
		 * （1）修复设置评估状态（festimatestatus）
		 * （2）ftranstartdate 为空时，设置为工程变更单创建时间（fcreatetime）
		 * （3）facttime 为空时，设置为分录生效日期（fvaliddate）
		 */
		//变更分录表存在时，才执行升级sql
		boolean isExistsTable = isExistsTable(scmDBRoute, "T_PDM_BOMECOPENTRY");
		String tableName = "T_PDM_ECOTYPE";
        String columnName = "fstatustype";
		// Without T_PDM_BOMECOPENTRY none of the statements run, since each joins through that
		// table.
		if(isExistsTable) {
			long startTime = System.currentTimeMillis();
			// The first statement filters on t_pdm_ecotype.fstatustype, which would fail on a
			// schema without that column.
			boolean isExistsColumn = isExistsColumn(scmDBRoute, tableName, columnName);
			
			if(isExistsColumn) {
				/**
				 * 更新评估状态为 C，仅限 fstatustype 为 A 的变更类型
				 */
				sb.append(" update T_FMM_ECOBOMENTRY a set festimatestatus = 'C' where exists( ");
		    	sb.append(" select 1 from t_pdm_bom_eco h inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
		    	sb.append(" where d.fecobomid = a.fid  ");
		    	sb.append(" and h.fbillstatus = 'C' ");
		    	sb.append(" and d.fecotype in(select fid from t_pdm_ecotype where fstatustype = 'A')) ");
		    	// Rows already at 'C' are excluded, so running the upgrade again changes nothing
		    	// for them.
		    	sb.append(" and festimatestatus <> 'C'  ");
			}else {
				/**
				 * 更新评估状态为 C
				 */
				sb.append(" update T_FMM_ECOBOMENTRY a set festimatestatus = 'C' where exists( ");
		    	sb.append(" select 1 from t_pdm_bom_eco h inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
		    	sb.append(" where d.fecobomid = a.fid  ");
		    	sb.append(" and h.fbillstatus = 'C' ");
		    	sb.append(" ) ");
		    	sb.append(" and festimatestatus <> 'C'  ");
			}
			
	    	// Elapsed time is measured per statement and logged with its SQL text.
	    	DB.execute(scmDBRoute,sb.toString());
	    	long endTime = System.currentTimeMillis();
	    	logger.info("总耗时：" + (endTime - startTime) + "毫秒，sql:" + sb);
			
	    	/**
			 * 变更类型为 0 的分录，更新评估状态为 C
			 */
	    	startTime = System.currentTimeMillis();
	    	sb.setLength(0);
			sb.append(" update T_FMM_ECOBOMENTRY a set festimatestatus = 'C' where exists(  ");
	    	sb.append(" select 1 from t_pdm_bom_eco h inner join t_pdm_bomecopentry d on h.fid = d.fid   ");
	    	sb.append(" where d.fecobomid = a.fid   ");
	    	sb.append(" and h.fbillstatus = 'C'  ");
	    	// Entries with fecotype 0 have no ECO type row to match the subquery above, so they
	    	// are set here separately.
	    	sb.append(" and d.fecotype = 0  )  ");
	    	sb.append(" and festimatestatus <> 'C'  ");
	    	
	    	DB.execute(scmDBRoute,sb.toString());
	    	endTime = System.currentTimeMillis();
	    	logger.info("总耗时：" + (endTime - startTime) + "毫秒，sql:" + sb);
	    	
	    	/**
	    	 * 成本时间，默认值为工程变更单创建日期
	    	 */
	    	startTime = System.currentTimeMillis();
	    	sb.setLength(0);
	    	// The subquery takes the creation time of the ECO header that owns the matching entry;
	    	// rows without a match get null.
	    	sb.append(" update t_fmm_ecobomentry t3 set ftranstartdate = (select t1.fcreatetime from t_pdm_bom_eco t1   ");
	    	sb.append(" inner join t_pdm_bomecopentry t2 on t1.fid = t2.fid where t2.fecobomid = t3.fid)   ");
	    	sb.append(" where ftranstartdate is null   ");
	    	//执行修复脚本
	    	DB.execute(scmDBRoute,sb.toString());
	    	endTime = System.currentTimeMillis();
	    	logger.info("总耗时：" + (endTime - startTime) + "毫秒，sql:" + sb);
	    	
	    	/**
	    	 * facttime 为空时，默认等于分录的生效日期
	    	 */
	    	startTime = System.currentTimeMillis();
	    	sb.setLength(0);
	    	// The value is the fvaliddate of the entry whose fecobomid equals this row's fid; only
	    	// null facttime rows are touched.
	    	sb.append(" update t_fmm_ecobomentry t set facttime = (select t2.fvaliddate from t_pdm_bomecopentry t2 where t2.fecobomid = t.fid)   ");
	    	sb.append(" where facttime is null   ");
	    	DB.execute(scmDBRoute,sb.toString());
	    	endTime = System.currentTimeMillis();
	    	logger.info("总耗时：" + (endTime - startTime) + "毫秒，sql:" + sb);
		}
		
	}
	
}
