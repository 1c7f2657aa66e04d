/*
 * 平台替身（stand-in for the platform）：保存到进程内存储 DataStore。
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] objs) {
        return DataStore.save(objs);
    }
}
