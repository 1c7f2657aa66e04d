/*
 * 示例（plays the platform's part）：像平台一样保存几条数据，经 ServiceFactory 调用微服务，像升级程序一样执行一个升级服务并等待其后台任务。
 */
package kd.bos.example;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.mservice.ExcuteSQLBOMLogServiceImpl;
import kd.mmc.pdm.mservice.IBomQueryHelperService;
import kd.mmc.pdm.mservice.IUpdateBomReplacePlan;
import kd.mmc.pdm.mservice.ServiceFactory;

public class PlatformExample {

    public static void main(String[] args) throws Exception {
        ORM orm = ORM.create();
        DynamicObject master = orm.newDynamicObject("bd_material");
        master.set("number", "MAT-001");
        OrmLocaleValue name = new OrmLocaleValue();
        name.setItem("zh_CN", "齿轮箱");
        master.set("name", name);
        DynamicObject material = orm.newDynamicObject("bd_materialmftinfo");
        material.set("masterid", master);
        SaveServiceHelper.save(new DynamicObject[] {master, material});

        DynamicObject bom = orm.newDynamicObject("pdm_mftbom");
        bom.set("number", "BOM-001");
        bom.set("material", material);
        bom.set("createorg", 1L);
        bom.set("type", 10L);
        for (int i = 0; i < 2; i++) {
            DynamicObject entry = bom.getDynamicObjectCollection("entry").addNew();
            entry.set("entryvaliddate", new GregorianCalendar(2020, Calendar.JANUARY, 1).getTime());
            entry.set("entryinvaliddate", new GregorianCalendar(2099, Calendar.DECEMBER, 31).getTime());
        }
        SaveServiceHelper.save(new DynamicObject[] {bom});

        IBomQueryHelperService bomService = (IBomQueryHelperService) ServiceFactory.getService("BomQueryHelperService");
        DynamicObject found = bomService.queryBomCacheByMaterial(material, 1L, null, Collections.singleton(10L),
                new Date(), "id,number", "number");
        System.out.println("BomQueryHelperService.queryBomCacheByMaterial -> " + found.getString("number"));

        long entryId = bom.getDynamicObjectCollection("entry").get(0).getLong("id");
        IUpdateBomReplacePlan replaceService = (IUpdateBomReplacePlan) ServiceFactory.getService("UpdateBomReplacePlan");
        System.out.println("UpdateBomReplacePlan.updateBom -> "
                + replaceService.updateBom(bom.getLong("id"), Collections.singleton(entryId), "G1", 900L, "set"));

        DynamicObject log = orm.newDynamicObject("pdm_batchmftbomlog");
        DynamicObject logEntry = log.getDynamicObjectCollection("logdetailentry").addNew();
        logEntry.set("bomid", bom.getLong("id"));
        logEntry.set("bomnum", " ");
        logEntry.set("bommaterialnumber", " ");
        SaveServiceHelper.save(new DynamicObject[] {log});

        new ExcuteSQLBOMLogServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "scm", "pdm.sql");
        ThreadPools.await("ExcuteSQLBOMLogServiceImpl", 60);
        DynamicObject synced = BusinessDataServiceHelper.loadSingle(log.getPkValue(), "pdm_batchmftbomlog")
                .getDynamicObjectCollection("logdetailentry").get(0);
        System.out.println("ExcuteSQLBOMLogServiceImpl -> bomnum=" + synced.getString("bomnum") + ", bommaterialnumber="
                + synced.getString("bommaterialnumber") + ", bommatername=" + synced.getString("bommatername"));
    }
}
