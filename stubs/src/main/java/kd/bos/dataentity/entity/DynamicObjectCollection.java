/*
 * 平台替身（stand-in for the platform）：分录行集合。
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * 分录行集合
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final String entryName;

    public DynamicObjectCollection(String entryName) {
        this.entryName = entryName;
    }

    /**
     * 新增一行分录并返回
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entryName);
        add(row);
        return row;
    }
}
