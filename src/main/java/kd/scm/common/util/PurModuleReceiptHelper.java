/*
 * Keeps purchase module documents in step with receipt and delivery bills. One path asks a
 * multi-system scene for each supplier and org's warehouse and location, loads those records and
 * stamps them onto every material row. Another path gathers row quantities keyed by source entry
 * id; updateWriteBacksubqty then loads the matching pur_modulelist rows, adds the quantities on
 * "audit" or subtracts them otherwise, and saves. A third path builds the call parameters for
 * deleting downstream inventory bills, and moduleReceiptUnConfirmCallback reads that call's
 * result, throws on failure and, on success, blanks the downstream links on the module receipts
 * named in those same parameters.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * All members are static; the only state is the logger.
 */
public final class PurModuleReceiptHelper {

	private static Log log = LogFactory.getLog(PurModuleReceiptHelper.class);

	public static final String OPERATOR_AUDIT = "audit";// 审核

	/**
	 * The writeback methods compare the operator only with "audit", so this value, like any other
	 * string, takes the subtract branch.
	 */
	public static final String OPERATOR_UNAUDIT = "unaudit";

	/**
	 * Errors while handling the scene's payload, such as bad JSON or a non-numeric id, are caught
	 * and logged as a warning, so the bills may be left unchanged or partly stamped and the caller
	 * is not told. An empty message does nothing.
	 */
	public static void setwarehousebysupplierid(List<DynamicObject> dys) {
		Map<String, String> param = new HashMap<>(1);
		MultiDataHandleResult handleResult = ScMultiDataHandleServiceHelper
				.executeManualSceneHandle("manualgetwarehousebysupplierid", dys, param);
		String message = handleResult.getMessage();
		if (!StringUtils.isEmpty(message)) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) SerializationUtils
						.fromJsonString(message, Map.class);
				if (map == null || map.isEmpty()) {
					return;
				}
				Map<String, DynamicObject> supplierwarehouses = new HashMap<>(8);
				Map<String, DynamicObject> supplierlocations = new HashMap<>(8);

				loadWarehousesAndLocations(map, supplierwarehouses, supplierlocations);
				for (DynamicObject dataEntity : dys) {
					Long supplierId = getSupplierId(dataEntity);
					Long orgId = getOrgId(dataEntity);
					// Built the same way as the message keys; a missing supplier or org counts as
					// 0, so supplier 101 without an org gives "101-0".
					String key = String.valueOf(supplierId) + "-" + String.valueOf(orgId);
					DynamicObjectCollection materialentrys = dataEntity.getDynamicObjectCollection("materialentry");
					for (DynamicObject dy : materialentrys) {
						// The lookup does not depend on the row, so every row of the bill gets the
						// same warehouse and location; a bill whose key has no entry keeps its
						// rows' existing values, and a key with only a warehouse leaves
						// reclocation untouched.
						DynamicObject recwarehouse = supplierwarehouses.get(key);
						DynamicObject reclocation = supplierlocations.get(key);
						if (recwarehouse != null) {
							dy.set("recwarehouse", recwarehouse);
						}
						if (reclocation != null) {
							dy.set("reclocation", reclocation);
						}
					}
				}

			} catch (Exception e) {
				log.warn(e);
			}
		}
	}

	/**
	 * Splits each value on "-" and accepts it only with exactly two parts: "12-34" yields
	 * warehouse 12 and location 34, "12-0" yields warehouse 12 and no location, and "12" or
	 * "12-3-4" is ignored. A non-numeric part throws NumberFormatException, which reaches the
	 * caller's catch. The id lists may hold duplicates when suppliers share a warehouse.
	 */
	private static void loadWarehousesAndLocations(Map<String, String> map, Map<String, DynamicObject> supplierwarehouses,
			Map<String, DynamicObject> supplierlocations) {
		List<Long> warehouseIds = new ArrayList<>(8);
		List<Long> locationIds = new ArrayList<>(8);
		Map<String, Long> supplierWarehouse = new HashMap<>(8);
		Map<String, Long> supplierLocation = new HashMap<>(8);

		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (entry == null) {
				continue;
			}
			String supplierIdOrgId = entry.getKey();
			String warehouseStr = entry.getValue();
			if (!StringUtils.isEmpty(warehouseStr)) {
				String[] split = warehouseStr.split("-");
				if (split != null && split.length == 2) {
					String warehouseIdStr = split[0];
					String locationIdStr = split[1];

					if (!"0".equals(locationIdStr)) {
						locationIds.add(Long.parseLong(locationIdStr));
						supplierLocation.put(supplierIdOrgId, Long.parseLong(locationIdStr));
					}
					warehouseIds.add(Long.parseLong(warehouseIdStr));
					supplierWarehouse.put(supplierIdOrgId, Long.parseLong(warehouseIdStr));
				}
			}
		}

		loadAndPopulateData("bd_warehouse", warehouseIds, supplierWarehouse, supplierwarehouses);
		loadAndPopulateData("bd_location", locationIds, supplierLocation, supplierlocations);
	}

	/**
	 * Loads all ids of one entity in a single cached batch, then copies each key's record into
	 * resultMap; a key whose id has no loaded record is left out. An empty id list skips the load.
	 */
	private static void loadAndPopulateData(String billKey, List<Long> ids, Map<String, Long> idByKey,
			Map<String, DynamicObject> resultMap) {
		if (!CollectionUtils.isEmpty(ids)) {
			Map<Object, DynamicObject> data = BusinessDataServiceHelper.loadFromCache(ids.toArray(), billKey);
			idByKey.forEach((supplierIdOrgId, id) -> {
				DynamicObject dynamicObject = data.get(id);
				if (dynamicObject != null) {
					resultMap.put(supplierIdOrgId, dynamicObject);
				}
			});
		}
	}

	/**
	 * Accepts the org field either as a loaded reference or as a raw Long; anything else,
	 * including null, gives 0.
	 */
	public static Long getOrgId(DynamicObject dataEntity) {
		Object org = dataEntity.get("org");
		Long orgId = 0L;
		if (org instanceof DynamicObject) {
			orgId = ((DynamicObject) org).getLong("id");
		} else if (org instanceof Long) {
			orgId = (Long) org;
		}
		return orgId;
	}

	/**
	 * Same rule as getOrgId, applied to the supplier field.
	 */
	public static Long getSupplierId(DynamicObject dataEntity) {
		Object supplier = dataEntity.get("supplier");
		Long supplierId = 0L;
		if (supplier instanceof DynamicObject) {
			supplierId = ((DynamicObject) supplier).getLong("id");
		} else if (supplier instanceof Long) {
			supplierId = (Long) supplier;
		}
		return supplierId;
	}

	/**
	 * Each row contributes its qty and basicqty as outstock amounts keyed by mainbillentryid; when
	 * two rows share that id, the later row replaces the earlier one rather than adding to it.
	 * Passing an empty receipt type means updateWriteBacksubqty changes only the outstock totals.
	 */
	public static void writeBackModuleDeliverySubQty(String operator, DynamicObject[] objs) {
		Map<String, Map<String, BigDecimal>> outstockqtyMap = new HashMap<>(8);
		for (DynamicObject obj : objs) {
			DynamicObjectCollection dys = obj.getDynamicObjectCollection("materialentry");
			for (DynamicObject dy : dys) {
				String mainbillentryid = dy.getString("mainbillentryid");
				Map<String, BigDecimal> map = new HashMap<>(8);
				BigDecimal outstockqty = dy.getBigDecimal("qty");
				BigDecimal outstockbaseqty = dy.getBigDecimal("basicqty");
				map.put("outstockqty", outstockqty);
				map.put("outstockbaseqty", outstockbaseqty);
				outstockqtyMap.put(mainbillentryid, map);
			}
		}
		if (!CollectionUtils.isEmpty(outstockqtyMap)) {
			updateWriteBacksubqty(operator, "", outstockqtyMap);
		}
	}

	/**
	 * These maps carry only receipt keys, so writebackOutstockQty finds no outstock values and
	 * changes nothing. Every receipt type other than "0" is treated as a return and passed on as
	 * "1".
	 */
	public static void writeBackModulereceiptSubQty(String operator, DynamicObject[] objs) {
		// key:分录id value:数量map(key:数量类型 value:数量值)
		Map<String, Map<String, BigDecimal>> receiptqtyMap = new HashMap<>(8);
		Map<String, Map<String, BigDecimal>> returnqtyMap = new HashMap<>(8);
		// The receipt type is read per bill, so every row of one bill goes to the same map. A
		// duplicate mainbillentryid within one map keeps only the last row.
		for (DynamicObject obj : objs) {
			String receipttype = obj.getString("receipttype");
			DynamicObjectCollection dys = obj.getDynamicObjectCollection("materialentry");
			for (DynamicObject dy : dys) {
				String mainbillentryid = dy.getString("mainbillentryid");
				Map<String, BigDecimal> map = new HashMap<>(8);
				BigDecimal receiptqty = dy.getBigDecimal("receiptqty");
				BigDecimal receiptbasicqty = dy.getBigDecimal("receiptbasicqty");
				map.put("receiptqty", receiptqty);
				map.put("receiptbasicqty", receiptbasicqty);
				if ("0".equals(receipttype)) {// 收货
					receiptqtyMap.put(mainbillentryid, map);

				} else {// 退货
					returnqtyMap.put(mainbillentryid, map);
				}
			}
		}
		if (!CollectionUtils.isEmpty(receiptqtyMap)) {
			updateWriteBacksubqty(operator, "0", receiptqtyMap);
		}
		if (!CollectionUtils.isEmpty(returnqtyMap)) {
			updateWriteBacksubqty(operator, "1", returnqtyMap);
		}
	}

	/**
	 * The map keys are matched against materialentry.subsrcbillentryid. Type "0" updates receipt
	 * totals and "1" or "3" updates return totals; any other type, including "", updates neither,
	 * leaving only the outstock step able to change values.
	 */
	public static void updateWriteBacksubqty(String operator, String receipttype,
			Map<String, Map<String, BigDecimal>> receiptqtyMap) {
		if (CollectionUtils.isEmpty(receiptqtyMap)) {
			return;
		}
		Set<String> keySet = receiptqtyMap.keySet();
		// The filter selects whole bills, so their rows without a matching key are loaded too;
		// those are skipped by the empty-map check and saved unchanged.
		QFilter qf = new QFilter("materialentry.subsrcbillentryid", "in", keySet);
		DynamicObject[] loads = BusinessDataServiceHelper.load("pur_modulelist",
				"id,"
						+ "materialentry.id,materialentry.subsrcbillentryid,materialentry.outstocksubqty,materialentry.outstocksubbaseqty,"
						+ "materialentry.receiptsubqty,materialentry.receiptsubbaseqty,"
						+ "materialentry.returnsubqty,materialentry.returnsubbaseqty",
				new QFilter[] { qf });

		for (DynamicObject load : loads) {
			DynamicObjectCollection dys = load.getDynamicObjectCollection("materialentry");
			for (DynamicObject dy : dys) {
				String subsrcbillentryid = dy.getString("subsrcbillentryid");
				Map<String, BigDecimal> map = receiptqtyMap.get(subsrcbillentryid);
				if (CollectionUtils.isEmpty(map)) {
					continue;
				}
				if ("0".equals(receipttype)) {// 收货
					// 收货累计数
					writebackReceiptQty(operator, dy, map);
				} else if ("1".equals(receipttype) || "3".equals(receipttype)) {// 退货
					// 退货累计数
					writebackReturnSubQty(operator, dy, map);
				}
				// 入库累计数
				writebackOutstockQty(operator, dy, map);
			}

		}
		// Every loaded bill is saved in one call, even if none of its rows changed.
		if (loads.length > 0) {
			SRMStoreDataTraceHelper.saveStoreData(loads);
		}
	}

	/**
	 * Example: receiptsubqty 10 and receiptqty 3 give 13 on "audit" and 7 for any other operator.
	 * A null quantity in the map leaves that total unchanged.
	 */
	private static void writebackReceiptQty(String operator, DynamicObject dy, Map<String, BigDecimal> map) {
		BigDecimal receiptqty = map.get("receiptqty");
		BigDecimal receiptbasicqty = map.get("receiptbasicqty");
		BigDecimal receiptsubqty = dy.getBigDecimal("receiptsubqty");
		BigDecimal receiptsubbaseqty = dy.getBigDecimal("receiptsubbaseqty");
		if (receiptqty != null) {
			if ("audit".equals(operator)) {
				receiptsubqty = receiptsubqty.add(receiptqty);
			} else {
				receiptsubqty = receiptsubqty.subtract(receiptqty);
			}
			dy.set("receiptsubqty", receiptsubqty);
		}
		if (receiptbasicqty != null) {
			if ("audit".equals(operator)) {
				receiptsubbaseqty = receiptsubbaseqty.add(receiptbasicqty);
			} else {
				receiptsubbaseqty = receiptsubbaseqty.subtract(receiptbasicqty);
			}

			dy.set("receiptsubbaseqty", receiptsubbaseqty);
		}
	}

	/**
	 * Reads the receipt quantity keys but applies them to the return totals, because return bills
	 * are gathered under the same keys.
	 */
	private static void writebackReturnSubQty(String operator, DynamicObject dy, Map<String, BigDecimal> map) {
		BigDecimal receiptqty = map.get("receiptqty");
		BigDecimal receiptbasicqty = map.get("receiptbasicqty");
		BigDecimal returnsubqty = dy.getBigDecimal("returnsubqty");
		BigDecimal returnsubbaseqty = dy.getBigDecimal("returnsubbaseqty");
		if (receiptqty != null) {
			if ("audit".equals(operator)) {
				returnsubqty = returnsubqty.add(receiptqty);
			} else {
				returnsubqty = returnsubqty.subtract(receiptqty);
			}
			dy.set("returnsubqty", returnsubqty);
		}
		if (receiptbasicqty != null) {
			if ("audit".equals(operator)) {
				returnsubbaseqty = returnsubbaseqty.add(receiptbasicqty);
			} else {
				returnsubbaseqty = returnsubbaseqty.subtract(receiptbasicqty);
			}
			dy.set("returnsubbaseqty", returnsubbaseqty);
		}
	}

	/**
	 * Same add-or-subtract rule as the receipt totals, applied to the outstock totals with the
	 * outstockqty and outstockbaseqty keys.
	 */
	private static void writebackOutstockQty(String operator, DynamicObject dy, Map<String, BigDecimal> map) {
		BigDecimal outstockqty = map.get("outstockqty");
		BigDecimal outstockbaseqty = map.get("outstockbaseqty");
		BigDecimal outstocksubqty = dy.getBigDecimal("outstocksubqty");
		BigDecimal outstocksubbaseqty = dy.getBigDecimal("outstocksubbaseqty");
		if (outstockqty != null) {
			if ("audit".equals(operator)) {
				outstocksubqty = outstocksubqty.add(outstockqty);
			} else {
				outstocksubqty = outstocksubqty.subtract(outstockqty);
			}
			dy.set("outstocksubqty", outstocksubqty);
		}
		if (outstockbaseqty != null) {
			if ("audit".equals(operator)) {
				outstocksubbaseqty = outstocksubbaseqty.add(outstockbaseqty);
			} else {
				outstocksubbaseqty = outstocksubbaseqty.subtract(outstockbaseqty);
			}
			dy.set("outstocksubbaseqty", outstocksubbaseqty);
		}
	}

	/**
	 * The failure checks run in order: no message, an empty parsed map, or no isSuccess entry each
	 * throw the generic localized error about deleting downstream bills. A false isSuccess throws
	 * the remote text: a map of messages is joined with commas, e.g. {"a":"x","b":"y"} gives "x,y"
	 * in the map's iteration order; a plain message is thrown as its string; an empty one falls
	 * back to the generic error.
	 */
	public static void moduleReceiptUnConfirmCallback(MultiDataHandleResult scDataHandleResult) {
		Object resultMessage = scDataHandleResult.getMessage();
		if (resultMessage == null) {
			throw new KDBizException(ResManager.loadKDString("删除下游单据出现异常，请稍后再试或联系系统管理员。",
					"PurModuleReceiptHelper_0", "scm-sccore-common"));
		}
		Map<String, Object> messageMap = new HashMap<>();
		@SuppressWarnings("unchecked")
		Map<String, Object> messageResultMap = ((Map<String, Object>) SerializationUtils
				.fromJsonString(resultMessage.toString(), Map.class));
		messageMap.putAll(messageResultMap);
		if (CollectionUtils.isEmpty(messageMap)) {
			throw new KDBizException(ResManager.loadKDString("删除下游单据出现异常，请稍后再试或联系系统管理员。",
					"PurModuleReceiptHelper_0", "scm-sccore-common"));
		}
		Object isSuccess = messageMap.get("isSuccess");
		if (isSuccess == null) {
			throw new KDBizException(ResManager.loadKDString("删除下游单据出现异常，请稍后再试或联系系统管理员。",
					"PurModuleReceiptHelper_0", "scm-sccore-common"));
		}

		// A non-Boolean isSuccess fails here with ClassCastException.
		Boolean successResult = (Boolean) isSuccess;
		if (!successResult) {
			Object errorMap = messageMap.get("message");

			if (errorMap instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, String> errorMsg = (Map<String, String>) errorMap;
				StringJoiner joiner = new StringJoiner(",");
				for (Object errormsg : errorMsg.values()) {
					if (errormsg != null) {
						joiner.add(String.valueOf(errormsg.toString()));
					}
				}
				if (joiner.length() == 0) {
					throw new KDBizException(ResManager.loadKDString("删除下游单据出现异常，请稍后再试或联系系统管理员。",
							"PurModuleReceiptHelper_0", "scm-sccore-common"));
				} else {
					throw new KDBizException(joiner.toString());
				}
			}
			if (errorMap == null || StringUtils.isEmpty(errorMap.toString())) {

				throw new KDBizException(ResManager.loadKDString("删除下游单据出现异常，请稍后再试或联系系统管理员。",
						"PurModuleReceiptHelper_0", "scm-sccore-common"));
			}
			throw new KDBizException(errorMap.toString());
		}

		// Once the call has succeeded, errors while clearing the links are only logged, so the
		// caller does not fail after the downstream bills are gone.
		try {
			if (isSuccess == null || !(boolean) isSuccess) {
				return;
			}

			// These request parameters are the ones built by
			// assembleUnConfirmDeleteDownStreamParam, whose map carries moduleReceiptIds as a Set
			// of Long.
			ScMultiCosmicStdParamArgs multiCosmicStdParamArgs = (ScMultiCosmicStdParamArgs) scDataHandleResult.getReqParams();

			Map<String, Object> paramMap = multiCosmicStdParamArgs.getParamMap();
			if (CollectionUtils.isEmpty(paramMap)) {

				return;
			}
			Object moduleReceiptIdsObj = paramMap.get("moduleReceiptIds");
			if (moduleReceiptIdsObj != null) {
				@SuppressWarnings("unchecked")
				Set<Long> moduleReceiptIdSet = (Set<Long>) moduleReceiptIdsObj;
				QFilter qf = new QFilter("id", "in", moduleReceiptIdSet);
				String selectProperties = "id,"
						+ "materialentry.id,materialentry.downstreambilltype,materialentry.downstreambillno,"
						+ "materialentry.downstreambillid,materialentry.downstreambillentryid";
				DynamicObject[] loads = BusinessDataServiceHelper.load("pur_modulereceipt", selectProperties,
						new QFilter[] { qf });
				if (loads != null && loads.length > 0) {
					for (DynamicObject dy : loads) {
						DynamicObjectCollection materialentrys = dy.getDynamicObjectCollection("materialentry");
						for (DynamicObject materialentry : materialentrys) {
							// Every row of each listed module receipt gets a single space in all
							// four link fields.
							materialentry.set("downstreambilltype", " ");
							materialentry.set("downstreambillno", " ");
							materialentry.set("downstreambillid", " ");
							materialentry.set("downstreambillentryid", " ");
						}
					}
					SRMStoreDataTraceHelper.saveStoreData(loads);

				}

			}

		} catch (Exception e) {

			log.error(e);
		}

	}

	/**
	 * Returns null when no row has a downstream bill id or the last such row's type is empty, so
	 * callers must check for null. A downstreambillid that is not a number throws
	 * NumberFormatException.
	 */
	public static ScMultiCosmicStdParamArgs assembleUnConfirmDeleteDownStreamParam(
			List<DynamicObject> dynamicObjects) {
		// Each row supplies a downstream bill id and its own id; both go into sets, so rows with
		// "501", "501" and "502" yield ids 501 and 502, with no order kept.
		Set<Long> idSet = new HashSet<>();
		String downstreambilltype = "";
		Set<Long> moduleReceiptIdSet = new HashSet<>();
		for (DynamicObject dynamicObject : dynamicObjects) {
			String downstreambillid = dynamicObject.getString("downstreambillid");
			if (!StringUtils.isEmpty(downstreambillid)) {
				idSet.add(Long.parseLong(downstreambillid));
				moduleReceiptIdSet.add(dynamicObject.getLong("id"));
				// All rows with a downstream id are expected to share one downstream type.
				downstreambilltype = dynamicObject.getString("downstreambilltype");
			}
		}
		if (CollectionUtils.isEmpty(idSet) || StringUtils.isEmpty(downstreambilltype)) {
			return null;
		}
		// The target is the deleteScmDownInvBill method of InvDeleteByScmCancelService in app "im"
		// of cloud "scmc", called with the gathered map as its parameter.
		ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
		scMultiParamArgs.setCloudId("scmc");
		scMultiParamArgs.setAppId("im");
		scMultiParamArgs.setServiceName("InvDeleteByScmCancelService");
		scMultiParamArgs.setMethodName("deleteScmDownInvBill");

		Map<String, Object> map = new HashMap<>(2);
		List<Long> ids = new ArrayList<>(idSet);
		map.put("ids", ids);
		map.put("entityName", downstreambilltype);
		// moduleReceiptUnConfirmCallback reads this entry back from the request and casts it to
		// Set<Long>, so it must stay a Set of Long.
		map.put("moduleReceiptIds", moduleReceiptIdSet);
		scMultiParamArgs.setParamMap(map);
		scMultiParamArgs.setParamType(MServiceParamType.GATHERMAP);
		return scMultiParamArgs;
	}
}
