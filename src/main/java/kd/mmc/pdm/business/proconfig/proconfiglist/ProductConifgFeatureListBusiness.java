/*
 * A singleton entry point for config code feature lists. It delegates to
 * ProductConifgListBusiness.getConfigLists, optionally keeping only price-related features.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import java.util.List;
import java.util.Map;

/**
 * @description: 产品配置特征清单
 */
public class ProductConifgFeatureListBusiness {

    private static final ProductConifgFeatureListBusiness INSTANCE = new ProductConifgFeatureListBusiness();

    private ProductConifgFeatureListBusiness() {
    }

    public static ProductConifgFeatureListBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * 配置号ID -> 特征清单
     * @param isPricerelation 为 true 时只取与价格相关的特征
     */
    public Map<String, Object> getJsonProdConfigFeatureList(boolean isPricerelation, List<Long> configCodeList) {
        // Codes that are not found are left out, and each key is the code ID as text.
        return ProductConifgListBusiness.getConfigLists(configCodeList, isPricerelation);
    }
}
