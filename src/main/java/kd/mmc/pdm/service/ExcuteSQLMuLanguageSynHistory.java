/*
 * Copies the init-result text from T_PDM_INITDATA into its zh_CN locale rows in T_PDM_INITDATA_L,
 * but only for locale rows whose result is a single space. synHistoryData first collects those
 * locale row ids and builds an IN list from them to read the base rows. It then pairs each base
 * result with its id as update parameters and hands them to batchUpdate, which sends them to
 * DB.executeBatch in chunks of DEFAULT_BATCHSIZE.
 */
package kd.mmc.pdm.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @Description: 同步初始化记录多语言历史数据
 **/
public class ExcuteSQLMuLanguageSynHistory {

    private static final String ALGO_KEY = ExcuteSQLMuLanguageSynHistory.class.getName();
    private static final DBRoute DB_ROUTE = DBRoute.of("scm");
    /**
     * Only sets the starting capacity of the parameter list; the size of each update batch is set
     * by DEFAULT_BATCHSIZE.
     */
    private static final int BATCH_NUM = 1000;


    private static final int DEFAULT_BATCHSIZE = 5000;

    /**
     * 同步初始化记录多语言历史数据
     */
    public static UpgradeResult synHistoryData(){
        UpgradeResult result = new UpgradeResult();

        //通过sql查询到初始化记录表的数据
        String initData_lSql = "SELECT FID FROM T_PDM_INITDATA_L where FINITRESULT=' ' and flocaleid='zh_CN';";
        // The set keeps each id once, so the IN list below has no repeats.
        Set<String> dataIds = new HashSet<>(16);
        try (DataSet initDataLocaleDataSet = DB.queryDataSet(ALGO_KEY, DB_ROUTE, initData_lSql)) {
            while (initDataLocaleDataSet.hasNext()) {
                Row row = initDataLocaleDataSet.next();
                dataIds.add(row.getString("FID"));
            }
        }
        //没有需要同步的数据时，in条件为空会导致sql错误
        if (dataIds.isEmpty()) {
            result.setSuccess(true);
            return result;
        }
        //定义批量修改的参数
        List<Object[]> updateParamList = new ArrayList<>(BATCH_NUM);

        //查询初始化记录主表数据
        String str=dataIds.stream().collect(Collectors.joining(","));
        // The ids are joined as plain text in the set's iteration order; for example, the ids 101
        // and 205 give "fid in (101,205)" or "fid in (205,101)".
        String initDataSql = "SELECT FID,FINITRESULT FROM T_PDM_INITDATA where fid in ("+str+")";

        try(DataSet initDataDataSet = DB.queryDataSet(ALGO_KEY, DB_ROUTE, initDataSql)){
            while(initDataDataSet.hasNext()){
                Row row = initDataDataSet.next();
                Object[] param = new Object[2];
                param[0] = row.getString("FINITRESULT");
                // Parameter order matches the update placeholders: the result text first, then the
                // id for the WHERE clause.
                param[1] = row.getLong("FID");
                updateParamList.add(param);
            }
        }

        String updateSQL = "UPDATE  T_PDM_INITDATA_L SET FINITRESULT = ? WHERE FID = ? AND FLOCALEID='zh_CN';";

        // Skipped when none of the collected ids has a row in the base table.
        if (updateParamList.size()!=0){
            batchUpdate(DB_ROUTE,updateSQL,updateParamList);
        }
        result.setSuccess(true);
        return result;
    }

    /**
     * 批量执行更新
     */
    public static void batchUpdate(DBRoute dbRoute, String sql, List<Object[]> values) {
        int totalCount = values.size();

        // At or below 5000 rows, including exactly 5000, the else branch sends a single batch.
        if (totalCount > DEFAULT_BATCHSIZE) {
            // Ceiling division: 12001 rows gives 2 full chunks plus a remainder of 2001, so times
            // becomes 3 and the last subList covers indices 10000 to 12000.
            int times = totalCount / DEFAULT_BATCHSIZE;
            times = (totalCount % DEFAULT_BATCHSIZE) != 0 ? times+1 : times;
            //分批更新
            int startIndex;
            int endIndex;
            for (int i = 0; i < times; i++) {
                startIndex = i * DEFAULT_BATCHSIZE;
                endIndex = Math.min(startIndex + DEFAULT_BATCHSIZE, totalCount);
                DB.executeBatch(dbRoute, sql, values.subList(startIndex, endIndex));
            }
        } else {
            //直接更新
            DB.executeBatch(dbRoute, sql, values);
        }
    }

}
