/*
 * Expands a manufacturing BOM top down into flat rows, depth first. getDataSet takes the first
 * BOM, by id, that matches the global filters. expand then walks that BOM's entries that are valid
 * on the search date, in seq order. For each entry it appends a row built by getEntryRow and then
 * recurses into the first BOM, by id, for that entry's material under the lower-level filters.
 * Each child level receives the parent row's commonused and a fixed flag. The rows are wrapped in
 * a DataSet whose layout comes from a query on getSelectItems, and may be grouped by material.
 * getValidEntries and getEntryRow are also called by the product-configuration code.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * @description: BOM全层级正查：自满足全局条件的BOM起，各层取在查询日期有效的分录（按序号）为行；
 * 行的物料有满足展开条件的BOM时，其有效分录为下一层的行
 */
public class BomForwardSearchBusiness {

    private static final String ENTITY = "pdm_mftbom";

    /**
     * The parent quantity passed to the top level; quantities at lower levels come from the parent
     * rows instead.
     */
    private final BigDecimal demand;
    /**
     * When false, a material whose ispurchase flag is true gets its own row but is not expanded
     * further.
     */
    private final boolean purchaseExpand;

    /**
     * @param option 调用方均传 "false"，不使用
     * @param demand 需求数量，第一层的父项用量
     * @param option2 不使用
     * @param bomExpandConfig 展开设置，不使用（条件已由调用方给出）
     * @param purchaseExpand 为 false 时外购物料（bd_material.ispurchase）不展开
     * @param purpose 展开用途，不使用
     */
    public BomForwardSearchBusiness(String option, BigDecimal demand, boolean option2, DynamicObject bomExpandConfig,
            boolean purchaseExpand, String purpose) {
        this.demand = demand;
        this.purchaseExpand = purchaseExpand;
    }

    /**
     * 展开的行，列同 getSelectItems
     * @param allDataFilter 下层BOM的条件
     * @param globalDataFilter 顶层BOM的条件，取满足的第一个（按ID）
     * @param showType A 只取第一层；B 按 getShowTogeterItems 汇总通用用量；其他取全部层次
     * @param verConfig 版本规则：A 时分录指定了版本（entryversion）的按该版本的BOM展开
     * @param replaceNo 替代组，不使用
     * @param bomVerId 顶层BOM的版本，调用方已放入 globalDataFilter，不使用
     * @param wbsId WBS，不使用
     */
    public DataSet getDataSet(QFilter[] allDataFilter, QFilter[] globalDataFilter, String showType, boolean option,
            Date searchDate, DynamicObject replaceNo, String option2, String verConfig, long bomVerId, long wbsId, boolean option3) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // The BOMs are sorted by id and only the first is expanded; if none match, the result has
        // no rows.
        DynamicObject[] boms = BusinessDataServiceHelper.load(ENTITY, "id,version,entry", globalDataFilter, "id");
        if (boms.length > 0) {
            // The top level starts at level 1 with demand and no fixed flag. Show type "A" stops
            // recursion after this level.
            expand(boms[0], 1, demand, false, allDataFilter, searchDate, verConfig, "A".equals(showType), rows);
        }
        // The query is used only for its row layout; every row comes from the list. The row maps'
        // keys follow the aliases in getSelectItems.
        DataSet set = new DataSet(QueryServiceHelper.queryDataSet("BomForwardSearchBusiness", ENTITY, getSelectItems("1"),
                new QFilter[] {new QFilter("id", QCP.equals, -1L)}, null).getRowMeta(), rows);
        if ("B".equals(showType)) {
            // Rows are grouped by entrymaterialId and commonused is summed; for example, one
            // material at level 1 with 2 and at level 3 with 6 becomes one row with 8.
            set = set.groupBy(getShowTogeterItems().split(",")).sum("commonused").finish();
        }
        return set;
    }

    /**
     * 同 getDataSet，各行为列名 -> 值
     */
    public List<Map<String, Object>> getBomLevelSearch(QFilter[] allDataFilter, QFilter[] globalDataFilter, String showType,
            boolean option, Date searchDate, DynamicObject replaceNo, String option2, String verConfig, long bomVerId, long wbsId) {
        List<Map<String, Object>> list = new ArrayList<>();
        // The last flag is passed as true here, while getDataSet does not read it.
        for (Object row : MMCUtils.parseToJSONArray(getDataSet(allDataFilter, globalDataFilter, showType, option, searchDate,
                replaceNo, option2, verConfig, bomVerId, wbsId, true))) {
            // The cast relies on every element returned by parseToJSONArray being a JSONObject.
            list.add((JSONObject) row);
        }
        return list;
    }

    private void expand(DynamicObject bom, int level, BigDecimal parentQty, boolean parentFixed, QFilter[] allDataFilter,
            Date searchDate, String verConfig, boolean firstLevelOnly, List<Map<String, Object>> rows) {
        // Each row is added before its children are expanded, so the list is in pre-order: a
        // parent is followed directly by its whole subtree.
        for (DynamicObject entry : getValidEntries(bom, searchDate)) {
            Map<String, Object> row = getEntryRow(bom, entry, String.valueOf(level), parentQty, parentFixed);
            rows.add(row);
            DynamicObject material = entry.getDynamicObject("entrymaterialid");
            // A row is still emitted for a leaf; only the descent is skipped, whether for
            // first-level-only mode, a missing material or an unexpanded purchased material.
            if (firstLevelOnly || material == null || (!purchaseExpand && Boolean.TRUE.equals(material.get("ispurchase")))) {
                continue;
            }
            // The filters are kept in a local variable, so each sibling starts again from
            // allDataFilter.
            QFilter[] filters = (QFilter[]) ArrayUtils.add(allDataFilter, new QFilter("materialid", QCP.equals, material.getPkValue()));
            // An entryversion of 0 means no version is pinned, and then any version that passes
            // the filters can be chosen.
            if ("A".equals(verConfig) && entry.getLong("entryversion") != 0L) {
                filters = (QFilter[]) ArrayUtils.add(filters, new QFilter("version", QCP.equals, entry.getLong("entryversion")));
            }
            DynamicObject[] children = BusinessDataServiceHelper.load(ENTITY, "id,version,entry", filters, "id");
            if (children.length > 0) {
                // The child's parent quantity is this row's commonused. The fixed flag stays on
                // once any ancestor entry has quantity type "B".
                expand(children[0], level + 1, (BigDecimal) row.get("commonused"), "B".equals(row.get("entryqtytype")) || parentFixed,
                        allDataFilter, searchDate, verConfig, false, rows);
            }
        }
    }

    /**
     * BOM在该日期有效（生效日期 <= 日期 <= 失效日期）的分录，按序号
     */
    public static List<DynamicObject> getValidEntries(DynamicObject bom, Date searchDate) {
        List<DynamicObject> entries = new ArrayList<>();
        for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
            Date valid = (Date) entry.get("entryvaliddate");
            Date invalid = (Date) entry.get("entryinvaliddate");
            // Both dates must be present, and both bounds are inclusive, so a search date equal to
            // either bound keeps the entry.
            if (valid != null && invalid != null && !valid.after(searchDate) && !invalid.before(searchDate)) {
                entries.add(entry);
            }
        }
        // Entries are returned in seq order whatever their order in the collection.
        entries.sort(Comparator.comparingLong(entry -> entry.getLong("seq")));
        return entries;
    }

    /**
     * 分录的展开行：通用用量为 分子 / 分母（用量类型 B 固定用量）或 父项用量 * 分子 / 分母
     * @param parentFixed 父项为固定用量
     */
    public static Map<String, Object> getEntryRow(DynamicObject bom, DynamicObject entry, String level, BigDecimal parentQty, boolean parentFixed) {
        // A missing numerator counts as 0 and a missing denominator as 1.
        BigDecimal numerator = decimal(entry.get("entryqtynumerator"), BigDecimal.ZERO);
        BigDecimal denominator = decimal(entry.get("entryqtydenominator"), BigDecimal.ONE);
        String qtyType = entry.getString("entryqtytype");
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("level", level);
        row.put("bomId", bom.getPkValue());
        row.put("version", bom.getLong("version"));
        row.put("parentfxd", parentFixed ? "1" : "0");
        // For quantity type "B", 1 is passed in place of parentQty, so the parent's quantity does
        // not scale the row.
        row.put("commonused", MMCUtils.multiplyAndDivide("B".equals(qtyType) ? BigDecimal.ONE : parentQty, numerator, denominator));
        row.put("entryId", entry.getPkValue());
        row.put("entrySeq", entry.getLong("seq"));
        // getLong on the material reference gives its ID.
        row.put("entrymaterialId", entry.getLong("entrymaterialid"));
        row.put("entryqtytype", qtyType);
        row.put("entryqtynumerator", numerator);
        row.put("entryqtydenominator", denominator);
        row.put("convertrate", decimal(entry.get("entryconvertrate"), BigDecimal.ONE));
        // A null jump-level flag becomes false.
        row.put("entryisjumplevel", Boolean.TRUE.equals(entry.get("entryisjumplevel")));
        // The unit quantity repeats the numerator, just as getSelectItems selects
        // entryqtynumerator under the alias entryunitqty.
        row.put("entryunitqty", numerator);
        return row;
    }

    private static BigDecimal decimal(Object value, BigDecimal empty) {
        // Any value is converted through its text, so both numbers and numeric strings work;
        // non-numeric text throws NumberFormatException.
        return value == null ? empty : new BigDecimal(value.toString());
    }

    /**
     * 汇总展开时区分一行的列
     */
    public String getShowTogeterItems() {
        // The value must equal a row key and a select alias, because the DataSet is grouped on it.
        return "entrymaterialId";
    }

    /**
     * 展开行各列在 pdm_mftbom 上的选择列，层次为常量列
     */
    public String getSelectItems(String level) {
        // The aliases match the keys of getEntryRow. parentfxd and commonused are constants here,
        // and their real values come from getEntryRow.
        return "'" + level + "' level,id bomId,version version,'0' parentfxd,0 commonused,entry.id entryId,entry.seq entrySeq,"
                + "entry.entrymaterialid entrymaterialId,entry.entryqtytype entryqtytype,entry.entryqtynumerator entryqtynumerator,"
                + "entry.entryqtydenominator entryqtydenominator,entry.entryconvertrate convertrate,"
                + "entry.entryisjumplevel entryisjumplevel,entry.entryqtynumerator entryunitqty";
    }
}
