package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;

/**
 * @description: BOM逆查；调用方只创建实例
 */
public class BomBackwardSearchBusiness {

    /**
     * @param option 调用方均传 "false"，不使用
     * @param demand 需求数量，不使用
     */
    public BomBackwardSearchBusiness(String option, BigDecimal demand) {
    }
}
