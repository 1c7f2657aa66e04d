/*
 * Builds two answers from configured codes: the feature and value list of each code, and the
 * configuration BOM, meaning the entries of one manufacturing BOM that match a code's features.
 * getProdConfigListByFeature parses the request and passes the code list to getConfigBom.
 * getConfigBom resolves the BOM once with getBomToConfigure. For each code it keeps the date-valid
 * entries from BomForwardSearchBusiness.getValidEntries that hasFeatureValue accepts, and turns
 * each one into a first-level row with getEntryRow. Other classes in this package reuse
 * getConfigBom, getConfigLists and fail.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;

/**
 * @description: 产品配置清单。配置号（pdm_configuredcode：number、material，分录 entryentity：feature 特征、featurevalue 特征值）
 * 是可配置产品的一种配置，其配置清单即各分录的特征与特征值；其配置BOM为可配置产品的BOM中与这些特征值相符的分录
 */
public class ProductConifgListBusiness {

    private static final ProductConifgListBusiness INSTANCE = new ProductConifgListBusiness();

    private ProductConifgListBusiness() {
    }

    public static ProductConifgListBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * 配置号的配置清单：[{feature, featurenumber, value}]
     * @param pricerelationOnly 为 true 时只取与价格相关（pricerelation）的特征
     */
    static JSONArray getConfigList(DynamicObject configCode, boolean pricerelationOnly) {
        JSONArray list = new JSONArray();
        for (DynamicObject entry : configCode.getDynamicObjectCollection("entryentity")) {
            DynamicObject feature = entry.getDynamicObject("feature");
            // Entries without a feature are skipped. With the filter on, pricerelation must be
            // exactly Boolean.TRUE, so null counts as not related.
            if (feature == null || (pricerelationOnly && !Boolean.TRUE.equals(feature.get("pricerelation")))) {
                continue;
            }
            JSONObject row = new JSONObject();
            row.put("feature", feature.getPkValue());
            row.put("featurenumber", feature.getString("number"));
            row.put("value", entry.getString("featurevalue"));
            list.add(row);
        }
        return list;
    }

    /**
     * 配置号ID -> 配置清单，不存在的配置号不返回
     */
    static JSONObject getConfigLists(List<Long> configCodeList, boolean pricerelationOnly) {
        JSONObject result = new JSONObject();
        // The codes are loaded by primary key; codes that are not found are missing from the map
        // and so from the result. Keys are turned into text with String.valueOf.
        Map<Object, DynamicObject> codes = BusinessDataServiceHelper.loadFromCache(configCodeList.toArray(), "pdm_configuredcode");
        for (Map.Entry<Object, DynamicObject> code : codes.entrySet()) {
            result.put(String.valueOf(code.getKey()), getConfigList(code.getValue(), pricerelationOnly));
        }
        return result;
    }

    /**
     * 根据配置号取配置清单
     */
    public JSONObject getJsonProdConfigList(List<Long> configCodeList) {
        return getConfigLists(configCodeList, false);
    }

    /**
     * 配置编码的配置BOM（BOM展开所发的请求）：searchTime 日期，configCodeList 配置编码ID列表，num 需求数量，
     * bomId 要配置的BOM（可无，无时取 matId 物料、org 组织下已审核、可用、无配置编码，bomVer 不为 0 时为该版本的第一个BOM）；
     * isNeedProRoute、purchaseExpand、wbs、model 不影响结果
     * @return success 及 data：配置编码ID -> 行，见 getConfigBom；参数不正确时 success 为 false，msg 为原因
     */
    public JSONObject getProdConfigListByFeature(String params) {
        JSONObject result = new JSONObject();
        JSONObject request;
        JSONArray codes;
        try {
            request = JSONObject.parseObject(params);
            // Reading the list inside the try means any runtime error while reading it is reported
            // with the parse message.
            codes = request == null ? null : request.getJSONArray("configCodeList");
        } catch (RuntimeException e) {
            return fail(result, ResManager.loadKDString("参数不是合法的JSON：", "ProductConifgListBusiness_0", "mmc-pdm-mservice") + e.getMessage());
        }
        if (codes == null) {
            return fail(result, ResManager.loadKDString("参数缺少配置编码。", "ProductConifgListBusiness_1", "mmc-pdm-mservice"));
        }
        return getConfigBom(request, codes);
    }

    /**
     * 各配置编码的行：要配置的BOM在 searchTime 有效的分录（按序号），其中未指定特征的，及特征（entryfeature）与特征值
     * （entryfeaturevalue）在配置编码中有相同一行的；各行同BOM正查第一层的行。未知的配置编码、没有BOM时为空列表
     */
    static JSONObject getConfigBom(JSONObject request, Collection<?> configCodeIds) {
        // searchTime, num and the BOM are read once and used for every code.
        Date searchTime = request.getDate("searchTime");
        BigDecimal num = request.getBigDecimal("num");
        DynamicObject bom = getBomToConfigure(request);
        JSONObject data = new JSONObject();
        for (Object codeId : configCodeIds) {
            // Each ID is parsed from its text, so Long, Integer and numeric strings all work; for
            // example, "1001" and 1001 load the same code.
            DynamicObject code = BusinessDataServiceHelper.loadSingle(Long.valueOf(codeId.toString()), "pdm_configuredcode");
            JSONArray rows = new JSONArray();
            // An unknown code, or no BOM to configure, still gets its key in the result, with an
            // empty list.
            List<DynamicObject> entries = code == null || bom == null ? Collections.<DynamicObject>emptyList()
                    : BomForwardSearchBusiness.getValidEntries(bom, searchTime);
            for (DynamicObject entry : entries) {
                if (hasFeatureValue(code, entry)) {
                    // Each row is built as a level-1 row with num as the parent quantity and no
                    // fixed flag, and nothing is expanded below it.
                    rows.add(new JSONObject(BomForwardSearchBusiness.getEntryRow(bom, entry, "1", num, false)));
                }
            }
            // Keys are the ID text; a repeated ID writes the same rows over the earlier ones.
            data.put(codeId.toString(), rows);
        }
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    private static DynamicObject getBomToConfigure(JSONObject request) {
        // An explicit bomId takes priority, and matId, org and bomVer are then ignored.
        if (request.getLong("bomId") != null) {
            return BusinessDataServiceHelper.loadSingle(request.getLong("bomId"), "pdm_mftbom");
        }
        // The BOM must have the given material and creating org, status "C", enable "1" and
        // configuredcode 0.
        QFilter[] filters = new QFilter[] {new QFilter("materialid", QCP.equals, request.getLong("matId")),
                new QFilter("createorg", QCP.equals, request.getLong("org")), new QFilter("status", QCP.equals, "C"),
                new QFilter("enable", QCP.equals, "1"), new QFilter("configuredcode", QCP.equals, 0L)};
        // getLongValue gives 0 when bomVer is absent, so the version filter is added only for a
        // non-zero version.
        if (request.getLongValue("bomVer") != 0L) {
            filters = (QFilter[]) ArrayUtils.add(filters, new QFilter("version", QCP.equals, request.getLongValue("bomVer")));
        }
        DynamicObject[] boms = BusinessDataServiceHelper.load("pdm_mftbom", "id,version,entry", filters, "id");
        // The first BOM by id is used, or null when none matches.
        return boms.length == 0 ? null : boms[0];
    }

    private static boolean hasFeatureValue(DynamicObject code, DynamicObject entry) {
        // An entry with no feature, meaning 0, is kept for every code.
        long feature = entry.getLong("entryfeature");
        if (feature == 0L) {
            return true;
        }
        for (DynamicObject row : code.getDynamicObjectCollection("entryentity")) {
            // The feature IDs must be equal, and the entry's value as text from String.valueOf
            // must equal the code row's featurevalue; one matching row is enough.
            if (row.getLong("feature") == feature && String.valueOf(entry.get("entryfeaturevalue")).equals(row.getString("featurevalue"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by other classes in this package; it fills the given object and returns that same
     * object.
     */
    static JSONObject fail(JSONObject result, String msg) {
        result.put("success", false);
        result.put("msg", msg);
        return result;
    }
}
