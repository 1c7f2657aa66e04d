/*
 * Repairs ECO and estimate-result data through direct SQL: execSql fills empty fpentrymaterialid
 * on ECO entries, and execSql2 fills empty bill type names on estimate-result entries. Each method
 * reads rows on the "scm" route, looks up reference data on the "sys" route, and writes back with
 * one batched UPDATE. exec runs the two in that order and logs the total time; the count in its
 * result message comes from execSql alone.
 */
package kd.mmc.pdm.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 说明: 工程变更单及评估结果记录的数据升级<br>
 */
public class ECNDataUpdateService {
	
	private static final Log logger = LogFactory.getLog(ECNDataUpdateService.class);
	/**业务库路由*/
	public static final DBRoute scmDBRoute = new DBRoute("scm");
	/**实例类型为 system*/
    public static final DBRoute sysDBRoute = new DBRoute("sys");
	
	/**
	 * The two steps share no state; the second does not depend on the first.
	 */
	public static UpgradeResult exec() {
		logger.info("begin exec ECNDataUpdateService data ...");
		long startTime = System.currentTimeMillis();
		//重新设置工程变更单分录中 fpentrymaterialid 字段
		int execNum = execSql();
		
		//重新设置，评估结果记录
		execSql2();
		
		long endTime = System.currentTimeMillis();
    	logger.info("总耗时：" + (endTime - startTime) + "毫秒；");
    	
		UpgradeResult result = new UpgradeResult();
		result.setSuccess(true);
		result.setLog(String.format(ResManager.loadKDString("共执行了“%1$s”条ECN数据。", "ECNDataUpdateService_02",
				"mmc-pdm-mservice"), execNum));
		return result;

	}
	
	
	/**
	 * 根据 fproentrymaterial 对应的物料，补全分录中为空的 fpentrymaterialid
	 */
	public static int execSql() {

		// mftIdSet collects the distinct manufacturing-info ids to look up, and dataMap records
		// which ids each entry points to.
		Set<Long> mftIdSet = new HashSet<Long>(128);
		Map<Long,Long> dataMap = new HashMap<Long,Long>(128);
		//1、查询 fpentrymaterialid 为空的分录
		StringBuilder sb = new StringBuilder();
		sb.append(" select d.fentryid ,d.fpentrymaterialid ,d.fproentrymaterial  ");
		sb.append(" from t_pdm_bom_eco h   ");
    	sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
    	// Only entries with an empty target (0) and a positive source id are picked up.
    	sb.append(" where d.fpentrymaterialid = 0 and d.fproentrymaterial > 0  ");
    	
    	Long entryId,fproentrymaterial;
    	try (DataSet ds = DB.queryDataSet(ECNDataUpdateService.class.getName(), scmDBRoute, sb.toString())) {
			while(ds.hasNext()) {
				Row arow = ds.next();
				entryId = arow.getLong("fentryid");
				fproentrymaterial = arow.getLong("fproentrymaterial");
				mftIdSet.add(fproentrymaterial);
				dataMap.put(entryId, fproentrymaterial);
			}
    	}
    	List<Object[]> paramList = new ArrayList<Object[]>(128);
    	String updateSql = " update t_pdm_bomecopentry set fpentrymaterialid = ? where fentryid = ? ";
    	// With no candidate entries there is no lookup and no update, and the method returns 0.
    	if(!mftIdSet.isEmpty()) {
    		Long fid,fmasterid;
    		Map<Long,Long> matMap = new HashMap<Long,Long>(128);
    		SqlBuilder sqlb = new SqlBuilder();
        	sqlb.append("select fid,fmasterid from t_bd_materialmftinfo where  ");  
        	// appendIn builds the IN list from every collected id in a single query.
        	sqlb.appendIn("fid", mftIdSet.toArray());
        	
        	try (DataSet ds = DB.queryDataSet(ECNDataUpdateService.class.getName(), sysDBRoute, sqlb)) {
    			while(ds.hasNext()) {
    				Row arow = ds.next();
    				fid = arow.getLong("fid");
    				fmasterid = arow.getLong("fmasterid");
    				matMap.put(fid, fmasterid);
    			}
        	}
        	
        	// Example: entry 10 with fproentrymaterial 500, where mftinfo row 500 has fmasterid
        	// 900, gives the row {900, 10}, which sets fpentrymaterialid to 900 for entry 10.
        	for(Map.Entry<Long, Long> entrys : dataMap.entrySet()) {
        		//分录id
        		entryId = entrys.getKey();
        		//旧的子件
        		fid = entrys.getValue();
        		fmasterid = matMap.get(fid);
        		// An id with no mftinfo row or a master id of 0 is skipped, so that entry keeps 0.
        		if(fmasterid != null && !fmasterid.equals(0L)) {
        			paramList.add(new Object[] { fmasterid, entryId });
        		}
        	}
        	if(!paramList.isEmpty()) {
        		DB.executeBatch(scmDBRoute, updateSql, paramList);
        	}
    	}
    	// The count is the number of batch rows sent, one per updated entry.
    	return paramList.size();
	}
	
	/**
	 * 根据数据库中单据类型，更新评估结果记录中，单据类型名称
	 */
	public static int execSql2() {
		StringBuilder sb = new StringBuilder();
		//空的数据，没有单据类型名称
		sb.append(" select fentryid ,frequirebilltype  ");
		sb.append(" from t_pdm_estimateresultentry    ");
    	// The filter compares the name with a single space character.
    	sb.append(" where frequirebilltypename =  ' ' ");
    	Map<Long,Set<Long>> maps = new HashMap<Long,Set<Long>>(16);
    	Set<Long> billTypeIdSet = new HashSet<Long>(16);
    	Long entryId,frequirebilltype;
    	Set<Long> ids = null;
    	//没有单据类型的数据，默认即时库存
    	try (DataSet ds = DB.queryDataSet(ECNDataUpdateService.class.getName(), scmDBRoute, sb.toString())) {
			while(ds.hasNext()) {
				Row arow = ds.next();
				entryId = arow.getLong("fentryid");
				frequirebilltype = arow.getLong("frequirebilltype");
				// A null bill type is treated as 0, which puts the entry in the group handled
				// after the lookup.
				if(frequirebilltype == null) {
					frequirebilltype = 0L;
				}
				
				// Entry ids are grouped by bill type; the set is created on the first row of each
				// type.
				ids = maps.get(frequirebilltype);
				if(ids == null) {
					ids = new HashSet<Long>(64);
				}
				ids.add(entryId);
				maps.put(frequirebilltype, ids);
				//单据id不为空，且不为0 的数据
				if(frequirebilltype != null && !frequirebilltype.equals(0L)) {
					billTypeIdSet.add(frequirebilltype);
				}
			}
    	}
    	
    	//更新语句
    	String updateSql = " update t_pdm_estimateresultentry set frequirebilltypename = ? where fentryid = ? ";
    	List<Object[]> paramList = new ArrayList<Object[]>(64);
    	if(!billTypeIdSet.isEmpty()) {
    		//实例库
    		SqlBuilder sqlb = new SqlBuilder();
        	sqlb.append("select h.fid,d.fname from T_BAS_BILLTYPE h inner join T_BAS_BILLTYPE_L d on h.fid = d.fid where  ");
        	sqlb.appendIn("h.fid", billTypeIdSet.toArray()); 
        	// Names are read only for the zh_CN locale; a bill type with no such name row leaves
        	// its entries unchanged.
        	sqlb.append(" and d.flocaleid ='zh_CN' ");
        	String fname;
        	Set<Long> entryIds = null;
        	try (DataSet ds = DB.queryDataSet(ECNDataUpdateService.class.getName(), sysDBRoute, sqlb)) {
    			while(ds.hasNext()) {
    				Row arow = ds.next();
    				//单据类型id
    				frequirebilltype = arow.getLong("fid");
    				//单据类型名称
    				fname = arow.getString("fname");
    				// A null or empty name is skipped rather than written.
    				if(fname == null || "".equals(fname)) {
    					continue;
    				}
    				//评估结果记录中分录id
    				entryIds = maps.get(frequirebilltype);
    				if(entryIds == null || entryIds.isEmpty()) {
    					continue;
    				}
    				
    				// Each entry in the bill type's group gets one update row with that name.
    				for(Long entIdTmp : entryIds) {
    					paramList.add(new Object[] {fname,entIdTmp});
    				}
    			}
        	}
    	}

    	// Entries grouped under 0 get the localized default name from key ECNDataUpdateService_03
    	// instead of a looked-up one.
    	Set<Long> entryIds = maps.get(0L);
    	String fname = null;
    	if(entryIds != null && !entryIds.isEmpty()) {
    		//无单据类型，修改为即时库存
			fname = ResManager.loadKDString("即时库存", "ECNDataUpdateService_03",
					"mmc-pdm-mservice");
					
			for(Long entIdTmp : entryIds) {
				paramList.add(new Object[] {fname,entIdTmp});
			}
    	}
    	
    	// Named and default rows go out together in one batch; the return value is their total
    	// count.
    	if(!paramList.isEmpty()) {
    		DB.executeBatch(scmDBRoute, updateSql, paramList);
    	}
		return paramList.size();
	}
}
