/*
 * Static upgrade steps for one warehouse record and three location records, each found by a fixed
 * id together with its number. enableWareHouse disables the warehouse and the locations, unless a
 * warehouse setup row exists with startstatus and initstatus both 'B'. deleteWareHouse deletes the
 * same records, unless that setup row or any period balance for the warehouse exists. Both methods
 * return success when the warehouse is absent or in use; only the log or error text differs.
 */
package kd.mmc.pdm.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * description：处理仓库 TEST_IM_1002 及仓位 TEST_IM_1001、TEST_IM_1002、TEST_IM_1003 的禁用和删除<br>
 */
public class DealWareHouseService {

	/**
	 * Only the static methods are meant to be used, so no instance is created.
	 */
	private DealWareHouseService() {
	}

	/**
	 * 仓库未被启用时，禁用仓库及其仓位
	 * 
	 * @return upgradeResult
	 */
	public static UpgradeResult enableWareHouse() {
		// A missing warehouse is reported through errorInfo with success set to true, so the
		// upgrade does not stop.
		UpgradeResult result = new UpgradeResult();
		// TEST_IM_1002 仓库
		// The warehouse is matched on both its fixed id and its number, so a record with that
		// number under another id is not touched.
		QFilter filter_id = new QFilter("id", QCP.equals, 711532111588370432L);
		QFilter filter_number = new QFilter("number", QCP.equals, "TEST_IM_1002");
		DynamicObject warehouseObj = BusinessDataServiceHelper.loadSingle("bd_warehouse", "id,enable",
				new QFilter[] { filter_id, filter_number });
		if (warehouseObj == null) {
			result.setErrorInfo(ResManager.loadKDString("不存在编码为“TEST_IM_1002”的数据,不需要删除。",
					"DealWareHouseService_0", "mmc-pdm-mservice"));
			result.setSuccess(true);
			return result;
		}
		// The primary key is turned into a long through its string form; it equals the fixed id
		// matched above.
		long warehouseId = Long.parseLong(warehouseObj.getPkValue().toString());

		QFilter warehouseFilter = new QFilter("warehouse", QCP.equals, warehouseId);
		QFilter filter_startstatus = new QFilter("startstatus", QCP.equals, "B");
		QFilter filter_initstatus = new QFilter("initstatus", QCP.equals, "B");
		// A setup row whose startstatus and initstatus are both 'B' blocks the disable step;
		// without one the warehouse and locations are disabled.
		boolean setupExist = QueryServiceHelper.exists("im_warehousesetup",
				new QFilter[] { warehouseFilter, filter_startstatus, filter_initstatus });
		/*
		 * 禁用仓库 TEST_IM_1002 及其仓位
		 */
		if (!setupExist) {
			// enable is set to 0 on the loaded object and saved through the business save service,
			// not by direct SQL.
			warehouseObj.set("enable", 0);
			SaveServiceHelper.save(new DynamicObject[] { warehouseObj });

			// Each location is loaded with only these fields, so only enable and ctrlstrategy
			// change when it is saved.
			String field = "id,enable,ctrlstrategy";
			// TEST_IM_1001
			QFilter location_filter_id = new QFilter("id", QCP.equals, 711531689121210368L);
			QFilter location_filter_number = new QFilter("number", QCP.equals, "TEST_IM_1001");
			DynamicObject locationObj = BusinessDataServiceHelper.loadSingle("bd_location", field,
					new QFilter[] { location_filter_id, location_filter_number });
			// loadSingle returns null when a location is missing; a removed location is skipped.
			if (locationObj != null) {
				locationObj.set("enable", 0);
				// Every disabled location is given the same ctrlstrategy value of 7.
				locationObj.set("ctrlstrategy", 7);
				SaveServiceHelper.save(new DynamicObject[] { locationObj });
			}

			// TEST_IM_1002
			QFilter location_filter_id1 = new QFilter("id", QCP.equals, 711531850635552768L);
			QFilter location_filter_number1 = new QFilter("number", QCP.equals, "TEST_IM_1002");
			DynamicObject locationObj1 = BusinessDataServiceHelper.loadSingle("bd_location", field,
					new QFilter[] { location_filter_id1, location_filter_number1 });
			if (locationObj1 != null) {
				locationObj1.set("enable", 0);
				locationObj1.set("ctrlstrategy", 7);
				SaveServiceHelper.save(new DynamicObject[] { locationObj1 });
			}

			// TEST_IM_1003
			QFilter location_filter_id2 = new QFilter("id", QCP.equals, 711531949637820416L);
			QFilter location_filter_number2 = new QFilter("number", QCP.equals, "TEST_IM_1003");
			DynamicObject locationObj2 = BusinessDataServiceHelper.loadSingle("bd_location", field,
					new QFilter[] { location_filter_id2, location_filter_number2 });
			if (locationObj2 != null) {
				locationObj2.set("enable", 0);
				locationObj2.set("ctrlstrategy", 7);
				SaveServiceHelper.save(new DynamicObject[] { locationObj2 });
			}

		}
		// Success is set both when records were disabled and when the setup row stopped the step.
		result.setSuccess(true);
		return result;
	}

	// 删除TEST_IM_1002，删除TEST_IM_1001，TEST_IM_1003
	/**
	 * 删除仓库和仓位
	 * 
	 * @return upgradeResult
	 */
	public static UpgradeResult deleteWareHouse() {

		UpgradeResult result = new UpgradeResult();
		// TEST_IM_1002 查询是否有期间库存余额
		QFilter warehouseFilter = new QFilter("warehouse", QCP.equals, 711532111588370432L);
		// The balance check uses the fixed warehouse id directly, before the warehouse record
		// itself is read.
		boolean balanceExist = QueryServiceHelper.exists("im_inv_periodbalance", new QFilter[] { warehouseFilter });
		// 仓库TEST_IM_1002
		QFilter filter_id = new QFilter("id", QCP.equals, 711532111588370432L);
		QFilter filter_number = new QFilter("number", QCP.equals, "TEST_IM_1002");

		// queryOne gives a read-only row; only its id is needed, because the deletes below use
		// filters.
		DynamicObject warehouseObj = QueryServiceHelper.queryOne("bd_warehouse", "id,enable",
				new QFilter[] { filter_id, filter_number });
		if (warehouseObj == null) {
			result.setErrorInfo(ResManager.loadKDString("不存在编码为“TEST_IM_1002”的数据,不需要删除。",
					"DealWareHouseService_0", "mmc-pdm-mservice"));
			result.setSuccess(true);
			return result;
		}

		// The id comes from the queried row, so the setup check uses the stored key.
		long warehouseId = warehouseObj.getLong("id");
		QFilter filter_warehouse = new QFilter("warehouse", QCP.equals, warehouseId);
		QFilter filter_startstatus = new QFilter("startstatus", QCP.equals, "B");
		QFilter filter_initstatus = new QFilter("initstatus", QCP.equals, "B");
		boolean setupExist = QueryServiceHelper.exists("im_warehousesetup",
				new QFilter[] { filter_warehouse, filter_startstatus, filter_initstatus });
		// Either a period balance or a setup row blocks deletion, and nothing is then deleted.
		if (balanceExist || setupExist) {
			
			// This in-use case sets only the log and still returns success further down.
			result.setLog(ResManager.loadKDString("仓库“TEST_IM_1002”已经被使用，不能删除。", "DealWareHouseService_6",
					"mmc-pdm-mservice"));
		} else {
			// 删除仓库TEST_IM_1002
			int count = DeleteServiceHelper.delete("bd_warehouse", new QFilter[] { filter_id, filter_number });
			// 删除仓库
			StringBuilder log = new StringBuilder(String.format(ResManager.loadKDString("已删除%1$s条仓库数据。", "DealWareHouseService_1",
					"mmc-pdm-mservice"), count));

			// 删除TEST_IM_1001
			QFilter location_filter_id = new QFilter("id", QCP.equals, 711531689121210368L);
			QFilter location_filter_number = new QFilter("number", QCP.equals, "TEST_IM_1001");
			// The delete count is not read; the message is appended whether or not a row was
			// removed.
			DeleteServiceHelper.delete("bd_location", new QFilter[] { location_filter_id, location_filter_number });
			// The messages are gathered and set on the result as one log after the last location.
			log.append(ResManager.loadKDString("删除仓位“TEST_IM_1001”。", "DealWareHouseService_3", "mmc-pdm-mservice"));

			// 删除TEST_IM_1002
			QFilter location_filter_id1 = new QFilter("id", QCP.equals, 711531850635552768L);
			QFilter location_filter_number1 = new QFilter("number", QCP.equals, "TEST_IM_1002");
			DeleteServiceHelper.delete("bd_location", new QFilter[] { location_filter_id1, location_filter_number1 });
			log.append(ResManager.loadKDString("删除仓位“TEST_IM_1002”。", "DealWareHouseService_4", "mmc-pdm-mservice"));

			// 删除TEST_IM_1003
			QFilter location_filter_id2 = new QFilter("id", QCP.equals, 711531949637820416L);
			QFilter location_filter_number2 = new QFilter("number", QCP.equals, "TEST_IM_1003");
			DeleteServiceHelper.delete("bd_location", new QFilter[] { location_filter_id2, location_filter_number2 });
			log.append(ResManager.loadKDString("删除仓位“TEST_IM_1003”。", "DealWareHouseService_5", "mmc-pdm-mservice"));
			result.setLog(log.toString());
			
		}
		// Success is reported whether records were deleted or the in-use check kept them.
		result.setSuccess(true);
		return result;
	}

}
