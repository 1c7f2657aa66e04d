/*
 * Lists the source bill types the selection simulator accepts; SALE carries the code A returned by
 * getValue.
 */
package kd.mmc.pdm.common.enums;

/**
 * @description: 选配模拟器来源单据类型
 */
public enum MatchBillTypeEnum {

    /** 销售单 */
    SALE("A");

    private final String value;

    MatchBillTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 调用方以 "billype" 传入的单据类型编码
     */
    public String getValue() {
        return value;
    }
}
