/*
 * 平台替身（stand-in for the platform）：基础数据的组织范围；替身不做组织间共享，只取该组织创建的数据。
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /**
     * The entity argument is ignored here, while the platform uses it to find that entity's
     * sharing control.
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", QCP.equals, orgId);
    }
}
