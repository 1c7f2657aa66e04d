/*
 * 平台替身（stand-in for the platform）：数据集的列。
 */
package kd.bos.algo;

public class RowMeta {

    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }
}
