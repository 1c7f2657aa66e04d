/*
 * Expands manufacturing BOMs for callers that pass their query conditions as a JSON array string
 * and get back a JSON array of per-request status objects. Each expanded result set is written to
 * the distributed cache region "mmc-fmm-bomsearch", and the status object carries the cache key as
 * dataKey, so callers read the rows from the cache afterwards. allLevelForwardSearch loads the
 * requested BOMs in one batch and hands each request to doQuery. bomExpandForMulType batch-loads
 * materials and BOMs first, then picks, per request, between a direct forward search and a rebuild
 * from product configuration data. Both paths recompute the unit quantity of each row before
 * caching, except for rows rebuilt from configuration.
 */
package kd.mmc.pdm.mservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProConfigSearchForWorkOrderBuniesss;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 *爆炸页面正逆查询跨服务接口实现类
 * 
 */
public class BomSearchServiceImpl implements IBomSearchService {

	/**
	 * @see IBomSearchService#firsrLevelForwardSearch()
	 */
	@Override
	public String firsrLevelForwardSearch() {

		return null;
	}

	/**
	 * @see IBomSearchService#allLevelForwardSearch(String)
	 */
	@SuppressWarnings("unused")
	@Override
	public String allLevelForwardSearch(String filterStr) {
		// Each request object must carry an "id"; doQuery appends one status object per expanded
		// BOM to this array and returns it.
		JSONArray retData = new JSONArray(16);
		
		// 查询条件
		JSONArray filterArray = JSONArray.parseArray(filterStr);
		// Collecting ids into a set lets the BOMs be loaded in one cached query; a repeated id is
		// loaded once but is still processed once per request entry in the loop below.
		Set<Long> bomIdSet = new HashSet<Long>(filterArray.size());
		for (int i = 0; i < filterArray.size(); i++) {
			JSONObject filterJson = (JSONObject) filterArray.get(i);
			bomIdSet.add(filterJson.getLong("id"));
		}
		
		// The loaded BOMs are keyed by id and carry the material, type, version, replaceno,
		// createorg and wbs that doQuery reads.
		Map<Object, DynamicObject> bomMap = BusinessDataServiceHelper.loadFromCache("pdm_mftbom",
				"id,materialid,type,version,replaceno,createorg,wbs",
				new QFilter[] {new QFilter("id", "in", bomIdSet)});
		
		for (int i = 0; i < filterArray.size(); i++) {
			JSONObject filterJson = (JSONObject) filterArray.get(i);
			long id = filterJson.getLong("id");
			
			// Looks up the loaded BOM by the request id; doQuery skips an id that matched no BOM and
			// expands only when the loaded id matches the requested one.
			retData = doQuery(filterJson, bomMap.get(id), retData);
		}

		return retData.toString();
	}
	
	/**
	 * Loads the BOMs named by the "bomId" of each request in one cached query, keyed by id.
	 * Entries without a bomId, or with 0, are left out of the query, and an empty request array
	 * returns an empty map without querying.
	 */
	public Map<Object, DynamicObject> getBomMap(JSONArray filterArray) {
		// 查询条件
		if (filterArray.isEmpty()) {
			return new HashMap<Object, DynamicObject>(1);
		}
		
		Set<Long> bomIdSet = new HashSet<Long>(filterArray.size());
		for (int i = 0; i < filterArray.size(); i++) {
			JSONObject filterJson = filterArray.getJSONObject(i);
			// The value is parsed from its string form, so both numeric and string ids are
			// accepted; a missing key maps to 0 and is skipped.
			long bomId = filterJson.get("bomId") == null ? 0 : Long.parseLong(filterJson.get("bomId").toString());
			if (bomId != 0) {
				bomIdSet.add(bomId);
			}
		}
		
		String field = "id,materialid,type,version,replaceno,createorg,wbs";
		return BusinessDataServiceHelper.loadFromCache("pdm_mftbom", field,
				new QFilter[] {new QFilter("id", "in", bomIdSet)});
	}

	/**
	 * @see IBomSearchService#bomExpandForMulType(String)
	 */
	@SuppressWarnings("unused")
	@Override
	public String bomExpandForMulType(String filterStr) {
		// Each request adds one status object to retData with dataKey, count, data, success and
		// msg, whether it succeeds, lacks conditions or throws, so the output follows the order of
		// the input.
		JSONArray retData = new JSONArray(16);
		// 查询条件
		JSONArray filterArray = JSONArray.parseArray(filterStr);
		
		// An empty request array returns an empty string rather than an empty JSON array.
		if (filterArray.isEmpty()) {
			return "";
		}
		
		// Loaded lazily from the configuration numbered "PP01" the first time a request has no
		// expandConfig, then reused for later requests in the same call.
		Map<String, TreeMap<Integer, Object>> defaultExpandConfigMap = null;
		// Materials and BOMs for all requests are fetched up front in two batched queries, so the
		// loop only does map lookups.
		Map<Object, DynamicObject> matMap = getFirstLevelMat(filterArray);
		Map<Object, DynamicObject> bomMap = getBomMap(filterArray);
		JSONArray retArray = new JSONArray(filterArray.size());
		for (int i = 0; i < filterArray.size(); i++) {
			// 初始化返回值
			JSONObject retJson = new JSONObject();
			try {
				JSONObject filterJson = filterArray.getJSONObject(i); 	// 一次查询条件
				Object bomId = filterJson.get("bomId");					// bomId
				Object matId = filterJson.get("materialid");			// 物料ID
				Object expand = filterJson.get("expandConfig");			// 展开设置 
				
				
				Object verObj = filterJson.get("version");			// 版本
				Object wbs = filterJson.get("wbs");			// WBS
				Object auxpObj = filterJson.get("auxproperty");			// 辅助属性
				Object configcode = filterJson.get("configcode");		//配置编码
				Object replaceno = filterJson.get("replaceno");			// 替代组
				
				Date searchDate = filterJson.getDate("searchDate");		//日期
				Object org = filterJson.get("org");						//组织
				String showtype = filterJson.getString("showtype");     //层次
				BigDecimal num = filterJson.getBigDecimal("num");	//需求数量
				// A missing or zero demand quantity is replaced with 1, so a request with num 0 is
				// expanded, and its unit quantities computed, for a quantity of 1.
				if (num == null || num.compareTo(BigDecimal.ZERO) == 0) {
					num = BigDecimal.ONE;
				}
				
				String purExpandStr = filterJson.getString("purexpand");	//是否采购
				String model = filterJson.getString("model");	//模式
				Object routeId = filterJson.get("routeId");
				// model and purexpand default to "model_pdm" and "true" when absent or empty; any
				// purexpand text other than "true" (case ignored) becomes false through
				// Boolean.parseBoolean.
				if (model == null || "".equals(model)) {
					model = "model_pdm";
				}
				
				if (purExpandStr == null || "".equals(purExpandStr)) {
					purExpandStr = "true";
				}
				
				boolean purExpand = Boolean.parseBoolean(purExpandStr);
				
				Map<String, TreeMap<Integer, Object>> bomExpandMap = null;
				// This object carries only the id of the expand configuration and is passed to
				// BomForwardSearchBusiness; the detailed settings travel separately in
				// bomExpandMap.
				DynamicObject bomExpandObj = BusinessDataServiceHelper.newDynamicObject("mpdm_bomexpandconfig");
				if (expand != null) {
					// 展开设置
					Long expandId = BOMExpandConfigBusiness.getLongValue(expand);
					bomExpandMap = BOMExpandConfigBusiness.getBomExpandConfig(expandId);
					bomExpandObj.set("id", expandId);
				} else {
					if (defaultExpandConfigMap == null) {
						defaultExpandConfigMap = BOMExpandConfigBusiness.getBomExpandConfigByNum("PP01");
					}
					bomExpandMap = defaultExpandConfigMap;
					// Position 1 of the "id" entry holds the default configuration's id; a missing
					// value sets id 0.
					TreeMap<Integer, Object> bomExpandIdMap = bomExpandMap.get("id");
					long bomExpand = bomExpandIdMap.get(1) == null ? 0 : Long.parseLong(bomExpandIdMap.get(1).toString());
					bomExpandObj.set("id", bomExpand);
				}						
				
				DynamicObject matObj = matMap.get(BOMExpandConfigBusiness.getLongValue(matId));	
				
				// A request fails without querying when no expand settings were found, or when it
				// names neither a known material nor a bomId.
				if (bomExpandMap == null || (matObj == null && bomId == null)) {
					retJson.put("dataKey", "");
					retJson.put("count", 0);
					retJson.put("data", new JSONArray());
					retJson.put("success", false);
					retJson.put("msg", String.format(ResManager.loadKDString("查询条件缺失，请检查物料、BOMID、BOM展开设置。", "BomSearchServiceImpl_0", "mmc-pdm-mservice"), expand));
					
					retData.add(retJson);
					continue;
				}
		
				// Purpose A is the default; a material whose configproperties is "2" or "3"
				// switches to B when configcode is absent or "0", and to C otherwise. The purpose
				// selects which BOM types of the expand configuration are used.
				String purpose = "A";
				if (matObj != null) {
					String configproperties = matObj.getString("configproperties");
					// 物料为配置类型
					if ("2".equals(configproperties) || "3".equals(configproperties)) {
						if (configcode == null || "0".equals(configcode.toString())) {
							// 物料为配置类型，但配置编码为空、默认；展开物料属性为B
							purpose = "B";
						} else {
							// 物料为配置类型，配置编码不为空、默认；展开物料属性为C;
							purpose = "C";
						}
					}
				}
		
				String dataId;
				// POM需要先缓存一个唯一键
				if ("model_pom".equals(model)) {
					dataId = CreateStockByBomUtils.getMulBomFilterStr(filterJson);
				} else {
					dataId = UUID.randomUUID().toString();
				}
				String verConfig = BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap);
				// 展开配置包含的BOM类型
				Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap, purpose);
				// With no BOM type allowed for this purpose, the request is reported as failed,
				// but it still returns its generated key and echoes the request.
				if (bomTypeSet == null || bomTypeSet.isEmpty()) {
					// 参数为空，直接返回
					retJson.put("dataKey", dataId);
					retJson.put("count", retArray.size());
					retJson.put("data", filterJson.toString());
					retJson.put("success", false);
					retJson.put("msg", String.format(ResManager.loadKDString("查询条件缺失，请检查物料、BOMID、BOM展开设置。", "BomSearchServiceImpl_0", "mmc-pdm-mservice"), expand));
					
					retData.add(retJson);
					continue;
				}
				
				//版本
				long bomVerId = BOMExpandConfigBusiness.getLongValue(verObj);
				// wbs
				long wbsId = BOMExpandConfigBusiness.getLongValue(wbs);
				
				DynamicObject bomObj = bomMap.get(BOMExpandConfigBusiness.getLongValue(bomId));				
		
				//替代组
				long repNo = BOMExpandConfigBusiness.getLongValue(replaceno);
				DynamicObject replaceNoObj = null;
				if (repNo != 0) {
					replaceNoObj = BusinessDataServiceHelper.newDynamicObject("mpdm_replaceno");
					replaceNoObj.set("id", repNo);
				}				
				// When the BOM is loaded, its version, replaceno and wbs win over the request
				// values; replaceno is taken even when the BOM has none, which clears any request
				// replaceno.
				if (bomObj != null) {
					DynamicObject bomVerObj = bomObj.getDynamicObject("version");
					bomVerId = bomVerObj == null ? 0 : bomVerObj.getLong("id");
					replaceNoObj = bomObj.getDynamicObject("replaceno");
					wbsId = bomObj.getDynamicObject("wbs") == null ? 0 : bomObj.getDynamicObject("wbs").getLong("id");
				}
				
				// A null bomId becomes 0 and a null org becomes -1 here; the bom filter is only
				// used when bomId is present.
				QFilter bom = new QFilter("id", QCP.equals, bomId == null ? 0L : Long.parseLong(bomId.toString()));
				QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", org == null ? -1 : Long.parseLong(org.toString()));
				QFilter material = new QFilter("materialid", QCP.equals, BOMExpandConfigBusiness.getLongValue(matId));
				QFilter bomType = new QFilter("type", QCP.in, bomTypeSet);
				QFilter version = new QFilter("version", QCP.equals, BOMExpandConfigBusiness.getLongValue(verObj));			
				QFilter auxproperty = new QFilter("auxproperty", QCP.equals, BOMExpandConfigBusiness.getLongValue(auxpObj));	 
				
				QFilter wbsc = new QFilter("wbs", QCP.equals, BOMExpandConfigBusiness.getLongValue(wbs));
				QFilter insteadNum = new QFilter("replaceno", QCP.equals, BOMExpandConfigBusiness.getLongValue(replaceno));
				QFilter configCodeFilter = new QFilter("configuredcode", QCP.equals, BOMExpandConfigBusiness.getLongValue(configcode));
				
				// A BOM entry counts only if its valid date is on or before searchDate and its
				// invalid date is on or after it.
				QFilter effect = new QFilter("entry.entryvaliddate", QCP.less_equals, searchDate);
				QFilter invalid = new QFilter("entry.entryinvaliddate", QCP.large_equals, searchDate);
				QFilter enable = new QFilter("enable", QCP.equals, "1");
				QFilter status = new QFilter("status", QCP.equals, "C");
				//添加固定过滤条件
				QFilter[] allDataFilter = new QFilter[] {status, enable, effect, invalid, ids};
				//全局的过滤条件
				QFilter[] globalDataFilter = new QFilter[] {bomType, material, auxproperty, status, enable, effect, invalid, ids, configCodeFilter};
		
				//非空的条件才拼接
				if (bomVerId != 0) {
					// A version filter is added only when a version id is known, so a request
					// without one matches every version.
					globalDataFilter = (QFilter[]) ArrayUtils.add(globalDataFilter, version);
				}
				// With a bomId the search is pinned to that BOM alone: the type, material,
				// auxiliary property, org and version filters are dropped, and only the id,
				// status, enable, date and configured-code filters remain.
				if (bomId != null) {
					globalDataFilter = new QFilter[] {bom, status, enable, effect, invalid, configCodeFilter};
				}
				
				boolean isConfigBom = false;
				BomForwardSearchBusiness forwardBusiness = new BomForwardSearchBusiness("false", 
						num,false, bomExpandObj,purExpand, purpose);
				if (configcode != null && !"0".equals(configcode.toString())) {
					// For a configured request, a BOM that matches the conditions is expanded like
					// any other; otherwise the structure is built from the product configuration
					// services.
					boolean isExistsBom;
					if ("model_pom".equals(model)) {
						isExistsBom = QueryServiceHelper.exists("pdm_mftbom", globalDataFilter);
					} else {
						isExistsBom = QueryServiceHelper.exists("pdm_mftbom", globalDataFilter);
					}
					if (isExistsBom) {
						DataSet set = forwardBusiness.getDataSet(allDataFilter, globalDataFilter, showtype, false, searchDate, replaceNoObj, null, verConfig, bomVerId, wbsId, true);
						retArray =   MMCUtils.parseToJSONArray(set);	           
						retArray = isJumpFilter(retArray, showtype);
					} else {
						List<Long> list = new ArrayList<Long>();
						list.add(configcode == null?-1L:Long.parseLong(configcode.toString()));
						JSONObject configList = new JSONObject();
						// POM passes configCodeList as a map from configcode to routeId; other
						// models pass a list holding the configcode id.
						configList.put(configcode.toString(), BOMExpandConfigBusiness.getLongValue(routeId));
						JSONObject params = new JSONObject();
						params.put("searchTime", searchDate);
						params.put("isNeedProRoute", false);
						params.put("model", model);
						if ("model_pom".equals(model)) {
							params.put("configCodeList", configList);
						} else {
							params.put("configCodeList", list);
						}
						params.put("bomId",bomId);
						params.put("matId",matId == null?-1L:Long.parseLong(matId.toString()));
						params.put("bomVer",verObj == null?0L:Long.parseLong(verObj.toString()));
						
						params.put("purchaseExpand",purExpand);
						params.put("num",num);							
						params.put("wbs", wbsId);
						params.put("org",org ==null?-1L:Long.parseLong(org.toString()));
						JSONObject retObj = null;
						if ("model_pom".equals(model)) {
							retObj = ProConfigSearchForWorkOrderBuniesss.getInstance().getConfigBomForWorkOrder(params.toJSONString());
						} else {
			      				retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
						}
						// The row meta comes from an empty BOM query with the forward search's
						// select items, so rows parsed from the configuration result carry the
						// same columns as a direct forward search.
						RowMeta rowMeta = getRowMeta(forwardBusiness);
						long configCodeId = configcode == null ? 0 : Long.parseLong(configcode.toString());
						BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness("");
						DataSet set = business.parseToDataSetFromJson(rowMeta, retObj, configCodeId);
						// 汇总展开时按展示字段分组合计通用用量
						if ("B".equals(showtype)) {
							// For summary display ("B"), rows with the same show fields are merged
							// with their commonused summed, then sorted by entry material.
							String showItems = forwardBusiness.getShowTogeterItems();
							set = set.groupBy(showItems.split(",")).sum("commonused").finish().orderBy(new String[] {"entrymaterialId"});
						}
						isConfigBom = true;   //可配置待查询物料是配置类型
						retArray = MMCUtils.parseToJSONArray(set);
					}
				} else {
			        DataSet set = forwardBusiness.getDataSet(allDataFilter, globalDataFilter, showtype, false, searchDate, replaceNoObj, null, verConfig, bomVerId, wbsId, true);
			        retArray =   MMCUtils.parseToJSONArray(set);	           
			        retArray = isJumpFilter(retArray, showtype);
				}
		
				// Configuration-built rows keep their quantities; only rows from a BOM search get
				// entryunitqty recomputed against num.
				if (!isConfigBom) {
					initReturnDataForJson(retArray, num); 
				}
				// The rows are cached as JSON text under dataId; the response holds only the key,
				// the count and the echoed request.
				setDataToCache(retArray, dataId);
				retJson.put("dataKey", dataId);
				retJson.put("count", retArray.size());
				retJson.put("data", filterJson.toString());
				retJson.put("success", true);
				retJson.put("msg", "");
				
				retData.add(retJson);
				// setDataToCache has already serialized the rows, so clearing the array does not
				// touch the cached copy.
				retArray.clear();
				
			} catch (Exception e) {
				logger.error(e);
				retJson.put("dataKey", "");
				retJson.put("count", 0);
				retJson.put("data", new JSONArray());
				retJson.put("success", false);
				retJson.put("msg", ResManager.loadKDString("BOM展开异常。", "BomSearchServiceImpl_1", "mmc-pdm-mservice"));
				retJson.put("detialmsg", e.getMessage());
				retData.add(retJson);
			}	
		}
	
		return retData.toString();
	}
	
	/**
	 * Rows whose entryisjumplevel is true are dropped only for show type "D"; every other show
	 * type returns the array unchanged. The flag is unboxed directly, so each row must carry it.
	 */
	private JSONArray isJumpFilter(JSONArray dataArray, String showType) {
		if (!"D".equals(showType)) {
			return dataArray;
		}
		
		int isize  = dataArray.size();
		JSONArray retArray = new JSONArray();
		for (int i = 0; i < isize; i++) {
			JSONObject dataObj =  (JSONObject) dataArray.get(i);
			if (!(boolean) dataObj.get("entryisjumplevel")) {
				retArray.add(dataObj);
			}
		}
		
		return retArray;
	}
	
	/**
	 * Both setDataToCache overloads write to the same cache region with the same timeout value of
	 * 600, so keys from both search paths share one namespace.
	 */
	private void setDataToCache(JSONArray dataArray, String dataId) {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
		cache.put(dataId, dataArray.toString(), 600);
	}
	
	/**
	 * Builds row metadata without reading data: only the DataSet's getRowMeta is used, never its
	 * rows.
	 */
	public RowMeta getRowMeta(BomForwardSearchBusiness forwardBusiness) {
		String formNum = "pdm_mftbom";
		
		UUID uuid = UUID.randomUUID();
		// A fresh hyphen-free UUID is concatenated with version into a randomId column, and
		// version is repeated as tmpver, so the returned meta includes these two columns after the
		// select items.
		String randomId = uuid.toString().replace("-", "");
		
		String selectItems = forwardBusiness.getSelectItems("1");
		selectItems +=  ",concat('"+randomId +"',version) randomId,version tmpver";
		DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", formNum,
				selectItems, new QFilter[] { 
						new QFilter("id", QCP.equals, -1L) }, null).
				orderBy(new String[] {"entrySeq"});
		return dataSet.getRowMeta();
	}
	
	/**
	 * Collects the expandConfig ids of all requests and loads their BOM type fields in one cached
	 * query; no requests, or none with an expandConfig, yield an empty map.
	 */
	private Map<Object, DynamicObject> getBomExpandConfig(JSONArray filterArray) {
		Map<Object, DynamicObject> retMap = new HashMap<Object, DynamicObject>(64);
		if (filterArray == null || filterArray.isEmpty()) {
			return retMap;
		}
		
		Set<Long> expandIdSet = new HashSet<Long>(100);
		for (int i = 0; i < filterArray.size(); i++) {
			JSONObject filterJson = filterArray.getJSONObject(i);
			Object expand = filterJson.get("expandConfig");
			if (expand != null) {
				long expandId = Long.parseLong(expand.toString());
				expandIdSet.add(expandId);
			}
		}
		QFilter filter = new QFilter("id", QCP.in, expandIdSet);
		if (expandIdSet.isEmpty()) {
			return retMap;
		}
		
		String fields = "id,superbomtype,probomtype,orderbomtype";
		return BusinessDataServiceHelper.loadFromCache("mpdm_bomexpandconfig", fields, new QFilter[] {filter});
	}
	
	/**
	 * Looks up one expand configuration by number, restricted to status "C" and enable "1"; a null
	 * number returns null without querying.
	 */
	private DynamicObject getDefBomExpandConifgByNum(String bomExpandNum) {
		if (bomExpandNum == null) {
			return null;
		}
		
		QFilter expandIdFilter = new QFilter("number", QCP.equals, bomExpandNum);
		QFilter status = new QFilter("status", QCP.equals, "C");
		QFilter enable = new QFilter("enable", QCP.equals, "1");
		return BusinessDataServiceHelper.loadSingleFromCache("mpdm_bomexpandconfig", 
				new QFilter[] {expandIdFilter, status, enable});
	}
	
	/**
	 * Loads id, number and configproperties of every material named in the requests, keyed by id;
	 * bomExpandForMulType reads configproperties to choose the expand purpose.
	 */
	private Map<Object, DynamicObject> getFirstLevelMat(JSONArray filterArray) {
		Map<Object, DynamicObject> retMap = new HashMap<Object, DynamicObject>(64);
		if (filterArray == null || filterArray.isEmpty()) {
			return retMap;
		}
		
		Set<Long> matIdSet = new HashSet<Long>(64);
		for (int i = 0; i < filterArray.size(); i++) {
			JSONObject filterJson = filterArray.getJSONObject(i);
			Object materialid = filterJson.get("materialid");
			if (materialid != null) {
				long expandId = Long.parseLong(materialid.toString());
				matIdSet.add(expandId);
			}
		}
		// Unlike getBomMap, the query runs even when no request names a material.
		QFilter filter = new QFilter("id", QCP.in, matIdSet);
		
		String fields = "id,number,configproperties";
		return BusinessDataServiceHelper.loadFromCache("bd_material", fields, new QFilter[] {filter});
	}
	
	/**
	 * Loads routes with status "C" and enable "1" and reduces them to their work centers and
	 * stations through getWorkCenter; a null or empty id set returns an empty map.
	 */
	private Map<String, Object> getRouteWorkCenter(Set<Long> routeIds) {
		if (routeIds == null || routeIds.isEmpty()) {
			return new HashMap<String, Object>(10);
		}
		
		QFilter routeIdsFilter = new QFilter("id", QCP.in, routeIds);
		QFilter status = new QFilter("status", QCP.equals, "C");
		QFilter enable = new QFilter("enable", QCP.equals, "1");
		Map<Object, DynamicObject> routeMap = BusinessDataServiceHelper.loadFromCache("pdm_route", 
				"id,workcenter,workstation", new QFilter[] {routeIdsFilter, status, enable});
		
		return getWorkCenter(routeMap);
	}
	
	/**
	 * For each route, gathers the work centers of its processentry rows, along with the stations
	 * per work center. Results are stored under "center" and "station" plus the route entry's
	 * string form; a route with no work center adds no key, and a null route map returns an empty
	 * map.
	 */
	private Map<String, Object> getWorkCenter(Map<Object, DynamicObject> routeMap) {
		Map<String, Object> retMap = new HashMap<String, Object>(100);
		
		if (routeMap == null) {
			return retMap;
		}
		
		for (Map.Entry<Object, DynamicObject> routeEntry : routeMap.entrySet()) {
			DynamicObject routeObj = routeEntry.getValue();
			DynamicObjectCollection col = routeObj.getDynamicObjectCollection("processentry");
			// The sets are built per route so that one route's centers never mix with another's.
			Set<Long> workCenterSet = new HashSet<Long>(100);
			Map<Long, Set<Long>> stationMap = new HashMap<Long, Set<Long>>(100);
			// 工作中心属性
			for (int i = 0; i < col.size(); i++) {
				DynamicObject entry = col.get(i);
				DynamicObject workcenter = entry.getDynamicObject("workcenter");
				if (workcenter != null) {
					long workCenterId = workcenter.getLong("id");
					workCenterSet.add(workCenterId);
					DynamicObject workstation = entry.getDynamicObject("workstation");
					if (workstation != null) {
						long workstationId = workstation.getLong("id");
						Set<Long> workStationSet = stationMap.get(workCenterId);
						// The station set is created on the first station seen for a work center
						// and reused for later rows with the same center.
						if (workStationSet == null) {
							workStationSet = new HashSet<Long>(100);
						}
						workStationSet.add(workstationId);
						stationMap.put(workCenterId, workStationSet);
					}
				}
			}
			if (!workCenterSet.isEmpty()) {
				retMap.put("center" + routeEntry.toString(), workCenterSet);
				if (!stationMap.isEmpty()) {
					retMap.put("station" + routeEntry.toString(), stationMap);
				}
			}
		}
		return retMap;
	}

	/**
	 * @see IBomSearchService#sumLevelForwardSearch()
	 */
	@Override
	public String sumLevelForwardSearch() {

		return null;
	}

	/**
	 * @see IBomSearchService#firstLevelBackForwardSearch()
	 */
	@Override
	public String firstLevelBackForwardSearch() {
		
		return null;
	}

	/**
	 * @see IBomSearchService#allLevelBackForwardSearch(String)
	 */
	@Override
	public String allLevelBackForwardSearch(String filterStr) {

		JSONArray retData = new JSONArray(10);
		
		// 查询条件
		JSONArray filterArray = JSONArray.parseArray(filterStr);
		
		// Each request builds the same date, status, enable, BOM type and org conditions as the
		// forward searches, but matches BOMs that use the material as an entry
		// (entry.entrymaterialid) rather than as the parent.
		for (int i = 0; i < filterArray.size(); i++) {
			JSONObject filterJson = (JSONObject)filterArray.get(i);
			Date searchDate = filterJson.getDate("time"); // 时间
			BigDecimal demandCount = filterJson.getBigDecimal("num"); // 数量
			
			Object entryVersion = filterJson.get("version");
			Object replaceno = filterJson.get("replaceno"); // 替代组
			QFilter material = new QFilter("entry.entrymaterialid", QCP.equals, filterJson.getLong("material"));
			QFilter bomType = new QFilter("type", QCP.equals, filterJson.getLong("bomType"));
			QFilter effect = new QFilter("entry.entryvaliddate", QCP.less_equals, searchDate);
			QFilter invalid = new QFilter("entry.entryinvaliddate", QCP.large_equals, searchDate);
			QFilter enable = new QFilter("enable", QCP.equals, "1");
			QFilter status = new QFilter("status", QCP.equals, "C");
			QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", filterJson.getLong("createOrg"));
			
			DynamicObject insteadObj = BusinessDataServiceHelper.newDynamicObject("mpdm_replaceno");
			insteadObj.set("id", filterJson.getLong("replaceno"));
			BomBackwardSearchBusiness backwardSearch = new BomBackwardSearchBusiness("false",demandCount);
			
			//添加固定过滤条件
			QFilter[] allDataFilter = new QFilter[] {bomType, status, enable, effect, invalid, ids};
			//全局的过滤条件
			QFilter[] globalDataFilter = new QFilter[] {material, bomType, status, enable, effect, invalid, ids};
			
			//非空的条件才拼接
			if (entryVersion != null){
				// The version and replaceno conditions are appended only when the request carries
				// them.
				QFilter version = new QFilter("entry.entryversion", QCP.equals, filterJson.getLong("version"));
				globalDataFilter = (QFilter[]) ArrayUtils.add(globalDataFilter, version);
			}
			if (replaceno != null){
				QFilter insteadNum = new QFilter("replaceno",QCP.equals, filterJson.getLong("replaceno"));
				globalDataFilter = (QFilter[]) ArrayUtils.add(globalDataFilter, insteadNum);
			}
		}
		
		return retData.toString();
	}

	/**
	 * Serializes the list with fastjson before caching, so the cached text is detached from later
	 * changes to the list.
	 */
	private void setDataToCache(List<Map<String, Object>> dataList, String dataId) {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
		cache.put(dataId, JSONObject.toJSONString(dataList), 600);
	}
	
	/**
	 * @see IBomSearchService#sumLevelBackForwardSearch()
	 */
	@Override
	public String sumLevelBackForwardSearch() {
		
		return null;
	}
	
	/**
	 * 做全层级正查
	 * 
	 * @param filterJson : 参数
	 * @param retData : 返回结果
	 * @param bomObj : BOM对象
	 * @return : 查询结果
	 */
	private JSONArray doQuery(JSONObject filterJson, DynamicObject bomObj, JSONArray retData) {
		// 初始化返回值
		String dataId;
		// Expands one BOM requested by allLevelForwardSearch and appends its status object to
		// retData. Unlike bomExpandForMulType, a failure here throws and aborts the whole call
		// instead of being recorded per request.
		JSONObject retJson;
		
		long id = filterJson.getLong("id");
		Date searchDate = filterJson.getDate("time"); // 时间
		BigDecimal demandCount = filterJson.getBigDecimal("num"); // 数量
		Object expand = filterJson.get("expandConfig");
		// The expand type defaults to "D" when the key is absent or empty.
		String expandType = filterJson.containsKey("type") ? filterJson.getString("type") : "D"; // 展开类型
		if (StringUtils.isEmpty(expandType)) {
			expandType = "D";
		}
		// The search time is required: getTime runs before any other check, so a request without
		// "time" throws here.
		long time = searchDate.getTime();
		// 未找到该BOM（如已删除）时不展开
		if (bomObj == null) {
			return retData;
		}
		long bomId = bomObj.getLong("id");
		DynamicObject verObj = bomObj.getDynamicObject("version");
		DynamicObject insteadObj = bomObj.getDynamicObject("replaceno");
		DynamicObject createorgObj = bomObj.getDynamicObject("createorg");
		DynamicObject wbsObj = bomObj.getDynamicObject("wbs");
		// A missing version or WBS on the BOM becomes 0.
		long bomVerId = verObj == null ? 0 : verObj.getLong("id");
		long wbsid = wbsObj == null ? 0 : wbsObj.getLong("id");
		
		// 仅当BOM ID相等时展开
		if (id == bomId) {
			// The PP01 default configuration is loaded on every call, even when the request brings
			// its own expandConfig; the branch below falls back to it only when expandConfig is
			// absent.
			Map<String, TreeMap<Integer, Object>> defaultExpandConfigMap = 
					BOMExpandConfigBusiness.getBomExpandConfigByNum("PP01");
			Map<String, TreeMap<Integer, Object>> bomExpandMap = null;
			DynamicObject bomExpandObj = BusinessDataServiceHelper.newDynamicObject("mpdm_bomexpandconfig");
			if (expand != null) {
				// 展开设置
				Long expandId = BOMExpandConfigBusiness.getLongValue(expand);
				bomExpandMap = BOMExpandConfigBusiness.getBomExpandConfig(expandId);
				bomExpandObj.set("id", expandId);
			} else {
				if (defaultExpandConfigMap == null) {
					defaultExpandConfigMap = BOMExpandConfigBusiness.getBomExpandConfigByNum("PP01");
				}
				bomExpandMap = defaultExpandConfigMap;
				TreeMap<Integer, Object> bomExpandIdMap = bomExpandMap.get("id");
				long bomExpand = bomExpandIdMap.get(1) == null ? 0 : Long.parseLong(bomExpandIdMap.get(1).toString());
				bomExpandObj.set("id", bomExpand);
			}						
			// Forward expansion here always uses purpose "A", whatever the material's
			// configuration type.
			String purpose = "A";
			// 展开配置包含的BOM类型
			Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap, purpose);
			
			// The org filter uses the BOM's creating org, so every loaded BOM must have one.
			QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", createorgObj.getLong("id"));
			QFilter bomType = new QFilter("type", QCP.in, bomTypeSet);
			QFilter effect = new QFilter("entry.entryvaliddate", QCP.less_equals, searchDate);
			QFilter invalid = new QFilter("entry.entryinvaliddate", QCP.large_equals, searchDate);
			QFilter enable = new QFilter("enable", QCP.equals, "1");
			QFilter status = new QFilter("status", QCP.equals, "C");
			// The top-level condition pins the search to this BOM id, while the BOM type and org
			// filters go only into allDataFilter.
			QFilter bom = new QFilter("id", QCP.equals, bomId);
			//添加固定过滤条件
			QFilter[] allDataFilter = new QFilter[] {bomType, status, enable, effect, invalid, ids};
			//全局的过滤条件
			QFilter[] globalDataFilter = new QFilter[] {bom, status, enable, effect, invalid};
			
			retJson = new JSONObject();
			List<Map<String, Object>> dataList = null;
			try {
				BomForwardSearchBusiness forwardSearch = new BomForwardSearchBusiness("false",demandCount, false,
						bomExpandObj, false,purpose);
				dataList = forwardSearch.getBomLevelSearch(allDataFilter, 
						globalDataFilter, expandType, false, searchDate, insteadObj, "", "A", bomVerId, wbsid);
				// The cache key is built from BOM id, demand, time, expand type, route id and the
				// expand configuration when one is given. For example, BOM 100, demand 2, type D,
				// no routeId and no expandConfig give "100-2-<time>-D-null". A missing routeId
				// appends the text "null".
				dataId = bomId + "-" + demandCount;

				// The flag picks the time part of the key: milliseconds when set, otherwise the
				// day as yyyy-MM-dd, so searches that differ only in time of day share a key and a
				// cache entry.
				boolean isBomExpandTime = MmcCommonHelper.IsBomExpandTime();
				if(isBomExpandTime){
					dataId = dataId + "-" + time;
				}else{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					dataId = dataId + "-" + sdf.format(searchDate);
				}
				dataId = dataId + "-" + expandType;
				String routeId = filterJson.getString("routeId");
				dataId = dataId + "-" + routeId;
				if (expand != null) {
					dataId = dataId + "-" + expand;
				}
				
				// Unit quantities are computed before caching, so the cached rows already hold
				// entryunitqty.
				initReturnData(dataList, demandCount);
				setDataToCache(dataList, dataId);
				
				retJson.put("dataKey", dataId);
				retJson.put("count", dataList.size());
				retJson.put("data", filterJson.toString());
				retJson.put("success", true);
				retJson.put("msg", "");
				
				retData.add(retJson);
			} catch (Exception e) {
				// The cause is logged at info level and rethrown as a KDBizException with code
				// "bomSearchException".
				logger.info(e.toString());
				throw new KDBizException(e, new ErrorCode("bomSearchException", ResManager.loadKDString("BOM展开异常。", "BomSearchServiceImpl_2", "mmc-pdm-mservice")));
			}
		}
		return retData;
	}
	
	private static final Log logger = LogFactory.getLog(BomSearchServiceImpl.class);
	
	/**
	 * Sets entryunitqty on each row of a BOM search, mutating the maps in place; a null or empty
	 * list is left alone.
	 */
	private void initReturnData(List<Map<String, Object>> dataList, BigDecimal demandCount) {
		if (dataList == null || dataList.isEmpty()) {
			return;
		}
		for (int i = 0; i < dataList.size(); i++) {
			Map<String, Object> maps = dataList.get(i);
			
			String level = (String) maps.get("level");
			String parentfxd = (String) maps.get("parentfxd");  //为1表示固定残损
			BigDecimal entryqtynumerator = (BigDecimal) maps.get("entryqtynumerator"); //bom分子用量
			BigDecimal entryqtydenominator = (BigDecimal) maps.get("entryqtydenominator");   //bom分母用量
			String entryqtytype = (String) maps.get("entryqtytype");   //B为单位用量
			BigDecimal commonused = (BigDecimal) maps.get("commonused");   //通用用量

			BigDecimal oneNumberator = null;
			//如果是第一层，用量直接赋值
			if (StringUtils.isEmpty(level) || "1".equals(level)) {
				// Top-level rows (level empty or "1") take the BOM numerator as their unit
				// quantity without further calculation.
				maps.put("entryunitqty", entryqtynumerator);
				continue;
			}
			// A fixed parent loss ("1") or quantity type "B" uses commonused and the denominator
			// only and marks the row as type "B"; other rows also pass demandCount. For example, a
			// level "2" row with parentfxd "0" and type "A" goes to multiplyAndDivide.
			if ("1".equals(parentfxd) || "B".equals(entryqtytype)) {
				//父项固定损耗或单位用量时，用量为通用用量乘以分母
				oneNumberator = MMCUtils.multiply(commonused,entryqtydenominator);
				maps.put("entryqtytype", "B");
			} else {
				oneNumberator = MMCUtils.multiplyAndDivide(commonused, entryqtydenominator, demandCount);
			}
			// entryqtytype still holds the value read before the put above, so convertrate is
			// applied only to rows that were type "B" originally, not to rows just switched to "B"
			// by parentfxd.
			if ("B".equals(entryqtytype)) {
				BigDecimal convertrate = (BigDecimal) maps.get("convertrate");   //单位用量换算率
				oneNumberator = MMCUtils.multiply(oneNumberator,convertrate);
			}
			maps.put("entryunitqty", oneNumberator);
		}
	}
	
	/**
	 * Performs the same calculation as initReturnData over the JSON rows from bomExpandForMulType,
	 * reading the numerator only for top-level rows.
	 */
	private void initReturnDataForJson(JSONArray dataArray, BigDecimal demandCount) {
		if (dataArray == null || dataArray.isEmpty()) {
			return;
		}
		for (int i = 0; i < dataArray.size(); i++) {
			JSONObject obj = (JSONObject)dataArray.get(i);			
			BigDecimal oneNumberator = null;
			String level = obj.getString("level");
			if (StringUtils.isEmpty(level) || "1".equals(level)) {
				BigDecimal entryqtynumerator = obj.getBigDecimal("entryqtynumerator");
				obj.put("entryunitqty", entryqtynumerator);
				continue;
			}
			String parentfxd = obj.getString("parentfxd");  //为1表示固定残损
			BigDecimal entryqtydenominator = obj.getBigDecimal("entryqtydenominator");   //bom分母用量
			String entryqtytype = obj.getString("entryqtytype");   //B为单位用量
			BigDecimal commonused = obj.getBigDecimal("commonused");   //通用用量		

			if ("1".equals(parentfxd) || "B".equals(entryqtytype)) {
				//父项固定损耗或单位用量时，用量为通用用量乘以分母
				oneNumberator = MMCUtils.multiply(commonused,entryqtydenominator);
				obj.put("entryqtytype", "B");
			} else {
				oneNumberator = MMCUtils.multiplyAndDivide(commonused, entryqtydenominator, demandCount);
			}
			// As in initReturnData, the check uses the type read before the row was switched to
			// "B".
			if ("B".equals(entryqtytype)) {
				BigDecimal convertrate = obj.getBigDecimal("convertrate");   //单位用量换算率
				oneNumberator = MMCUtils.multiply(oneNumberator,convertrate);
			}

			obj.put("entryunitqty", oneNumberator);
		}
	}

}
