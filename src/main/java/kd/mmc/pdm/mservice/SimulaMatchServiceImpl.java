/*
 * Builds the parameter that opens the pdm_productconfig simulator page in a new main tab. The
 * parameter map is both input and output: its error key is reset, then filled with a message when
 * validation or lookup fails, and null is returned in that case. With simula set to true the page
 * opens with the map as given. Otherwise the source bill and its entry row are loaded, and for
 * sale bills the organisation and material are read from them. Their primary keys are added to the
 * map before the page parameter is built.
 */
package kd.mmc.pdm.mservice;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.enums.MatchBillTypeEnum;
import kd.mmc.pdm.common.util.DynamicObjUtils;
import kd.mmc.pdm.common.util.MMCUtils;

public class SimulaMatchServiceImpl implements ISimulaMatchService {

    // 日志对象
    private static final Log log = LogFactory.getLog(SimulaMatchServiceImpl.class);
    private static final Logger logger = Logger.getLogger(SimulaMatchServiceImpl.class.getName());

    // ---------------Parameter---------------
    private static final String KEY_ORG = "org";
    private static final String KEY_MATERIALMASTERID = "materialmasterid";

    /**
     * getFormShowParameter
     * 获取选配模拟器参数
     *
     * @return
     */
    @Override
    public Object getFormShowParameter(Map<String, Object> paras) {
        DynamicObject org = null;
        DynamicObject materiel = null;
        Object tempObj = null;
        FormShowParameter showParameter = null;

        log.info("开始获取参数 getFormShowParameter");

        // 初始化参数
        if (StringUtils.isBlank(paras)) {
            // A fresh map replaces a blank one, so the error key written below no longer reaches
            // the caller's own map.
            paras = new HashMap<>();
        }
        // Cleared first so that a stale error left on a reused map does not survive a successful
        // call.
        paras.put("error", "");

        // Compared case-insensitively with true, so TRUE or True also opens the simulator directly
        // with no bill parameters needed.
        Object simul = paras.get("simula");

        // 需求：除单据调用外，不传参数打开选配模拟器界面
        if (StringUtils.isNotBlank(simul)
                && StringUtils.equalsIgnoreCase(simul.toString(), "true")) {
            showParameter =
                    MMCUtils.createFormShowParameter("pdm_productconfig",
                            ShowType.MainNewTabPage, paras, null);
            return showParameter;
        }

        // 参数校验
        String errStr = validPara(paras);
        // showParameter is still null here, so the caller gets null and has to read the reason
        // from the error key.
        if (errStr.length() > 0) {
            paras.put("error", errStr);
            return showParameter;
        }

        // 取值
        String billType = String.valueOf(paras.get("billype"));
        String srcentity = String.valueOf(paras.get("srcentity"));
        String srcentryentity = String.valueOf(paras.get("srcentryentity"));
        String srcid = String.valueOf(paras.get("srcid"));
        String srcentryid = String.valueOf(paras.get("srcentryid"));

        // 取模型对象
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(srcid, srcentity);// 单据对象
        DynamicObjectCollection billEntryObjs = billObj.getDynamicObjectCollection(srcentryentity);// 单据明细集合
        // The entry row is picked from the collection by its ID; Long.parseLong throws
        // NumberFormatException when srcentryid is not a whole number, such as 12a.
        DynamicObject billEntryObj = DynamicObjUtils.getObjByID(billEntryObjs, Long.parseLong(srcentryid));// 单据明细对象

        // ---------------根据单据类型取值---------------
        // 销售单
        if (StringUtils.equalsIgnoreCase(MatchBillTypeEnum.SALE.getValue(), billType)) {
            // 组织
            tempObj = MMCUtils.getDynamicObjectData(billObj, KEY_ORG);
            // Only a non-blank value is cast to DynamicObject; otherwise org stays null and the
            // null check below catches it.
            if (StringUtils.isNotBlank(tempObj)) {
                org = (DynamicObject) tempObj;
            }
            // 物料
            tempObj = MMCUtils.getDynamicObjectData(billEntryObj, KEY_MATERIALMASTERID);
            if (StringUtils.isNotBlank(tempObj)) {
                materiel = (DynamicObject) tempObj;
            }
        }
        // 为空判断
        if (org == null || materiel == null) {
            // Also reached for every bill type other than sale, because org and material are read
            // only for sale bills.
            paras.put("error", ResManager.loadKDString("未找到匹配的选配模拟器参数。",
                    "SimulaMatchServiceImpl_0", "mmc-pdm-mservice", new Object[] {}));
            return showParameter;
        }

        // Primary keys are stored as strings under org and material, overwriting any org value the
        // caller passed in.
        paras.put(KEY_ORG, String.valueOf(org.getPkValue()));
        paras.put("material", String.valueOf(materiel.getPkValue()));

        showParameter = MMCUtils.createFormShowParameter("pdm_productconfig", ShowType.MainNewTabPage, paras, null);
        log.info("结束 获取参数 getFormShowParameter ");
        return showParameter;
    }

    /**
     * 参数校验
     * 
     * @return 错误信息，校验通过时为空串
     */
    private String validPara(Map<String, Object> paras) {
        // Keys are checked in a fixed order and the check stops at the first missing or blank one,
        // so at most one message comes back; an empty string means all five keys are present.
        String errStr = "";
        if (!paras.containsKey("srcentity")
                || StringUtils.isBlank(paras.get("srcentity"))) {
            errStr = ResManager.loadKDString("单据实体参数不存在。",
                    "SimulaMatchServiceImpl_1", "mmc-pdm-mservice", new Object[] {});
        } else if (!paras.containsKey("srcentryentity")
                || StringUtils.isBlank(paras.get("srcentryentity"))) {
            errStr = ResManager.loadKDString("单据分录实体参数不存在。",
                    "SimulaMatchServiceImpl_2", "mmc-pdm-mservice", new Object[] {});
        } else if (!paras.containsKey("srcid")
                || StringUtils.isBlank(paras.get("srcid"))) {
            errStr = ResManager.loadKDString("单据内码参数不存在。",
                    "SimulaMatchServiceImpl_3", "mmc-pdm-mservice", new Object[] {});
        } else if (!paras.containsKey("srcentryid")
                || StringUtils.isBlank(paras.get("srcentryid"))) {
            errStr = ResManager.loadKDString("单据分录内码参数不存在。",
                    "SimulaMatchServiceImpl_4", "mmc-pdm-mservice", new Object[] {});
        } else if (!paras.containsKey("billype")
                || StringUtils.isBlank(paras.get("billype"))) {
            errStr = ResManager.loadKDString("单据类型参数不存在。",
                    "SimulaMatchServiceImpl_5", "mmc-pdm-mservice", new Object[] {});
        }
        return errStr;
    }
}
