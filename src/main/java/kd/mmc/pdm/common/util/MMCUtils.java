package kd.mmc.pdm.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * @description: 制造通用工具类
 */
public class MMCUtils {

    private MMCUtils() {
    }

    /**
     * 取对象的属性值
     * @param obj 对象，为空时返回 null
     * @param key 属性
     */
    public static Object getDynamicObjectData(DynamicObject obj, String key) {
        return obj == null ? null : obj.get(key);
    }

    /**
     * 创建界面显示参数
     * @param formId 界面标识
     * @param showType 打开方式
     * @param params 自定义参数
     * @param other 调用方均传 null，不使用
     */
    public static FormShowParameter createFormShowParameter(String formId, ShowType showType, Map<String, Object> params, Object other) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setShowType(showType);
        parameter.setCustomParams(params);
        return parameter;
    }
}
