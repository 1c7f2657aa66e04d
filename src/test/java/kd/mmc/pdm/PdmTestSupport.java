/*
 * Shared base for the module's tests. It builds and saves DynamicObjects from alternating name and
 * value arguments, builds a standard configurable BOM, and fetches services through ServiceFactory
 * already cast to the caller's type. It also drives an upgrade service and waits for its
 * background task, and runs SQL or reads one column back.
 */
package kd.mmc.pdm;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.mservice.ServiceFactory;

/**
 * 测试公用：保存数据、取服务、像升级程序一样执行升级服务
 */
public abstract class PdmTestSupport {

    protected static final DBRoute SCM = DBRoute.of("scm");
    protected static final DBRoute SYS = DBRoute.of("sys");

    /** 新对象，属性为 名,值,名,值... */
    protected static DynamicObject newObj(String entity, Object... values) {
        DynamicObject obj = ORM.create().newDynamicObject(entity);
        setAll(obj, values);
        return obj;
    }

    /**
     * Builds and saves the object, then returns that same object so tests can read its id.
     */
    protected static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = newObj(entity, values);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    protected static DynamicObject addRow(DynamicObject obj, String entry, Object... values) {
        DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
        setAll(row, values);
        return row;
    }

    /**
     * Values alternate name and value: setAll(obj, new Object[] {"number", "A", "enable", "1"})
     * sets two properties. An odd count throws ArrayIndexOutOfBoundsException on the last name,
     * and a non-String name throws ClassCastException.
     */
    protected static void setAll(DynamicObject obj, Object[] values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
    }

    protected static Date date(int year, int month, int day) {
        // Months are 1-based here and are shifted to Calendar's 0-based month, so date(y, 1, d)
        // falls in January.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    /** 可配置物料（configproperties 2）在该组织的BOM：各行 3/2，第 1 行不指定特征，第 2、3 行特征 feature 为 red、blue */
    protected static DynamicObject configurableBom(Object org, DynamicObject feature) {
        // The material is saved first so the BOM references a stored record. Type 10, status C and
        // enable 1 match the BOM expansion setting that the search tests save.
        DynamicObject bom = newObj("pdm_mftbom", "materialid", save("bd_material", "configproperties", "2"), "type", 10L,
                "createorg", org, "status", "C", "enable", "1");
        // The null leaves row 1 without a feature or value. With a demand of 2, each row's 3/2
        // quantity gives a usage of 3, and a configured code choosing blue keeps rows 1 and 3.
        String[] values = {null, "red", "blue"};
        for (int i = 0; i < values.length; i++) {
            addRow(bom, "entry", "seq", i + 1, "entrymaterialid", save("bd_material"), "entryqtynumerator", 3, "entryqtydenominator", 2,
                    "entryfeature", values[i] == null ? null : feature, "entryfeaturevalue", values[i],
                    "entryvaliddate", date(2020, 1, 1), "entryinvaliddate", date(2030, 1, 1));
        }
        SaveServiceHelper.save(new DynamicObject[] {bom});
        return bom;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T service(String name) {
        // The cast is unchecked: a name bound to a different type fails with ClassCastException
        // where the result is assigned.
        return (T) ServiceFactory.getService(name);
    }

    /** 像升级程序一样：新实例、beforeExecuteSqlWithResult，等待后台任务；返回其异常 */
    protected static Throwable runUpgrade(IUpgradeService upgrade, String key) throws Exception {
        // Waiting on key before the call as well as after keeps an earlier task under the same key
        // from being taken for the one this call starts.
        ThreadPools.await(key, 60);
        upgrade.beforeExecuteSqlWithResult("1.0", "1", "scm", "upgrade.sql");
        return ThreadPools.await(key, 60);
    }

    protected static void sql(DBRoute route, String... statements) {
        // Statements run in order, and the first one that throws stops the rest.
        for (String statement : statements) {
            DB.execute(route, statement);
        }
    }

    /** select col + rest，返回该列的全部值 */
    protected static List<String> column(DBRoute route, String col, String rest) {
        List<String> values = new ArrayList<>();
        // The select text is built by concatenation, so col must be the plain column name that
        // getString reads back; for example, col fnumber with rest "from t_x" runs "select fnumber
        // from t_x". try-with-resources closes the DataSet.
        try (DataSet ds = DB.queryDataSet("test", route, "select " + col + " " + rest)) {
            while (ds.hasNext()) {
                values.add(ds.next().getString(col));
            }
        }
        return values;
    }
}
