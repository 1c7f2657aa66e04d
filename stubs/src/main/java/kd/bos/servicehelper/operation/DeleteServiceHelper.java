/*
 * 平台替身（stand-in for the platform）：从进程内存储 DataStore 删除。
 */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /**
     * @return 删除的条数
     */
    public static int delete(String entity, QFilter[] filters) {
        return DataStore.delete(entity, filters);
    }
}
