/*
 * 平台替身（stand-in for the platform）：ORM 入口，只新建对象。
 */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
