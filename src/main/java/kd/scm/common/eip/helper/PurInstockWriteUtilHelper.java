/*
 * Writes the base quantities on inbound (instock) bills back to their upstream bills.
 * writeBackSrcBill walks the entry data and sums each row's basicqty per linked sales-out entry.
 * It writes those totals to the sales-out bill's suminstockbaseqty and then records check
 * relations. Rows that have an order entry id but no usable sales-out link go to
 * writeBackOrderByInstockByNoSrcEntryId. Every row with an order entry id also goes to
 * writeBackOrderByInstock, which maps the rows to purchase-order entries and writes the summed
 * quantities there. Quantities are read from the loaded bills in objs, not from the entry data
 * maps.
 */
package kd.scm.common.eip.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.SaloutUtil;
import kd.scm.common.util.WriteBackUtil;
import kd.scm.common.util.check.CheckRelationUtil;
import kd.scm.common.util.check.CheckWriteDataEntity;

public class PurInstockWriteUtilHelper {

	private static Log log = LogFactory.getLog(PurInstockWriteUtilHelper.class);

	/**
	 * 回写分销出库单
	 * 
	 */
	public static void writeBackSrcBill(List<DynamicObject> objs,
			Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap,
			String entityKey, String operation) {
		// 回写
		List<Long> srcEntryIdList = new ArrayList<>(entryDataMap.size());
		List<Object> poEntryIdList = new ArrayList<>();
		Map<String, BigDecimal> srcEntryId_qtyMap = new HashMap<>();
		Map<String, Map<String, Object>> srcEntryId_entryMap = new HashMap<>();

		// Indexes the loaded bills' material rows by the key that is compared with each entry-data
		// "srcentryid". Entry-data rows with no match are skipped below.
		Map<String, DynamicObject> objsMap =
				DynamicObjectUtil.arraysToMap(objs,
						"materialentry", "srcentryid");
		List<Object> poEntryIdListByNoSrcEntryId = new ArrayList<Object>();
		for (Map.Entry<String, Map<String, Object>> entry : entryDataMap.entrySet()) {
			Object instockEntryId = entry.getValue().get("srcentryid");
			if (null == instockEntryId) {
				// 无来源单据分录，无需回写
				continue;
			}
			// 找不到对应入库分录则跳过
			DynamicObject instockEntry = objsMap.get(instockEntryId.toString());
			if (null == instockEntry) {
				continue;
			}

			// putIfAbsent keeps the first entry-data map when several rows share the same
			// srcentryid.
			srcEntryId_entryMap.putIfAbsent(instockEntryId.toString(), entry.getValue());

			Object saloutentryid = entry.getValue().get("saloutentryid");
			Object poEntryId = entry.getValue().get("poentryid");
			// Collected before the sales-out check, so rows linked to a sales-out bill also reach
			// the purchase-order write-back at the end.
			if (null != poEntryId) {
				poEntryIdList.add(poEntryId);
			}
			if (null == saloutentryid) {
				if (null != poEntryId) {
					poEntryIdListByNoSrcEntryId.add(poEntryId);
				}
				continue;
			}
			String srcEntryIdStr = String.valueOf(saloutentryid);
			// A zero id counts as no link, like null or empty. A non-numeric string makes
			// Long.valueOf throw NumberFormatException.
			if (srcEntryIdStr.isEmpty()
					|| Long.valueOf(srcEntryIdStr).equals(0L)) {
				if (null != poEntryId) {
					poEntryIdListByNoSrcEntryId.add(poEntryId);
				}
				continue;
			}
			BigDecimal qty = CommonUtil.getBigDecimalPro(instockEntry.get("basicqty"));
			// Example: two rows linked to sales-out entry 42, with basicqty 3 and 5, give 42→8,
			// while srcEntryIdList gets 42 twice.
			if (null != srcEntryId_qtyMap.get(srcEntryIdStr)) {
				srcEntryId_qtyMap.put(srcEntryIdStr, srcEntryId_qtyMap.get(srcEntryIdStr).add(qty));
			} else {
				srcEntryId_qtyMap.put(srcEntryIdStr, qty);
			}
			srcEntryIdList.add(Long.valueOf(srcEntryIdStr));
		}
		log.info("PurReceiptHelper#writeBackSrcBill#srcEntryId_qtyMap" + srcEntryId_qtyMap);
		log.info("PurReceiptHelper#writeBackSrcBill#srcEntryIdList" + srcEntryIdList);
		log.info("PurReceiptHelper#writeBackSrcBill#srcEntryId_entryMap" + srcEntryId_entryMap);
		// The sales-out write-back and the check relations run only when at least one row had a
		// nonzero sales-out link.
		if (srcEntryIdList.size() > 0) {
			Map<String, List<String>> proListMap = new HashMap<>(1);
			ArrayList<String> proList = new ArrayList<>();
			proList.clear();
			proList.add("suminstockbaseqty");
			proListMap.put("materialentry", proList);
			WriteBackUtil.writeBackBill("scp_saloutstock",
					proListMap, srcEntryIdList, srcEntryId_qtyMap, operation);
			CheckRelationUtil.createCheckRelation(objs, srcEntryId_entryMap, entityKey,
					"materialentry");
		}

		if (poEntryIdListByNoSrcEntryId.size() > 0) {
			writeBackOrderByInstockByNoSrcEntryId(objs, headDataMap, entryDataMap,
					poEntryIdListByNoSrcEntryId, entityKey, operation);
		}
		if (poEntryIdList.size() > 0) {
			writeBackOrderByInstock(objs, headDataMap, entryDataMap, poEntryIdList, operation);
		}
	}

	/**
	 * 对未关联分销出库单、但有订单分录的入库分录回写入库基本数量
	 *
	 * @param poEntryIdList
	 */
	private static void writeBackOrderByInstockByNoSrcEntryId(List<DynamicObject> objs,
			Map<String, Map<String, Object>> headDataMap,
			Map<String, Map<String, Object>> entryDataMap, List<Object> poEntryIdList, String entityKey,
			String operation) {
		// One accumulator collects the qualifying rows of every bill and is passed in a single
		// call at the end.
		CheckWriteDataEntity writeData = new CheckWriteDataEntity();
		// Scans the loaded bills themselves rather than poEntryIdList and repeats the sales-out
		// test. Only rows whose saloutentryid is null, empty or zero are written.
		for (DynamicObject obj : objs) {
			DynamicObjectCollection cols = obj.getDynamicObjectCollection("materialentry");
			for (DynamicObject entry : cols) {
				Object srcPoEntryId = entry.get("poentryid"); // 订单分录id
				if (null == srcPoEntryId) {
					continue;
				}
				String srcPoEntryIdStr = String.valueOf(srcPoEntryId);
				if (srcPoEntryIdStr.isEmpty()) {
					continue;
				}
				// 判断是否回写了分销出库单
				Object saloutentryid = entry.get("saloutentryid");
				if (null != saloutentryid) {
					String saloutentryidStr = String.valueOf(saloutentryid);
					if (!saloutentryidStr.isEmpty()
							&& !Long.valueOf(saloutentryidStr).equals(0L)) {
						// 已关联分销出库单的分录无需回写
						continue;
					}
				}
				BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("basicqty"));
				// Each quantity is keyed by the order entry id and the instock row's primary key,
				// and the row is mapped to its bill's primary key.
				writeData.setWriteData(srcPoEntryIdStr, entry.getPkValue().toString(), qty);
				writeData.setEntryIdBillIdMap(entry.getPkValue().toString(), obj.getPkValue().toString());
				writeData.setSrcEntityKey(entityKey);
				writeData.setTarEntityKey("pur_saloutstock");
			}
		}
		// Called once after the scan, even when no row qualified.
		SaloutUtil.updateReciptQtyOrInstockQty(writeData, "suminstockbaseqty", operation);
	}

	/**
	 * 回写采购订单的入库基本数量
	 *
	 * @param objs
	 * @param headDataMap
	 * @param entryDataMap
	 * @param poEntryIdList
	 */
	private static void writeBackOrderByInstock(List<DynamicObject> objs,
			Map<String, Map<String, Object>> headDataMap,
			Map<String, Map<String, Object>> entryDataMap, List<Object> poEntryIdList, String operation) {
		List<Long> srcEntryIdList = new ArrayList<>();
		Map<String, BigDecimal> srcEntryId_qtyMap = new HashMap<>();
		Map<Object, DynamicObject> orderEntryMap = new HashMap<>();


		if (poEntryIdList.size() > 0) {
			// Query results are keyed by their poentryid string, so instock rows can be matched to
			// them with the same string form.
			DynamicObjectCollection srcBillObjects = OrderUtil.querySrcBillInfo(poEntryIdList);
			for (DynamicObject dynamicObject : srcBillObjects) {
				orderEntryMap.put(dynamicObject.getString("poentryid"), dynamicObject);
			}
		}

		for (DynamicObject obj : objs) {
			DynamicObjectCollection cols = obj.getDynamicObjectCollection("materialentry");
			for (DynamicObject entry : cols) {
				Object srcPoEntryId = entry.get("poentryid");
				if (null == srcPoEntryId) {
					// 无来源单据分录，无需回写
					continue;
				}
				String srcEntryIdStr = String.valueOf(srcPoEntryId);
				if (srcEntryIdStr.isEmpty()) {
					continue;
				}
				BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("basicqty"));
				DynamicObject poBillEntry = orderEntryMap.get(srcEntryIdStr);
				String poEntryId = null;
				// Rows whose order entry id the query did not return are skipped. The quantity is
				// summed under the queried row's entryId, which is the id written back to the
				// order.
				if (poBillEntry != null) {
					poEntryId = poBillEntry.getString("entryId");
					if (null != srcEntryId_qtyMap.get(poEntryId)) {
						srcEntryId_qtyMap.put(poEntryId, srcEntryId_qtyMap.get(poEntryId).add(qty));
					} else {
						srcEntryId_qtyMap.put(poEntryId, qty);
					}
					srcEntryIdList.add(Long.valueOf(poEntryId));
				}
			}
		}
		// Returns without writing when no row matched a queried order entry.
		if(srcEntryIdList.isEmpty()) {
			return;
		}else {
			Map<String, List<String>> proListMap = new HashMap<>(1);
			ArrayList<String> proList = new ArrayList<>();
			proList.add("suminstockbaseqty");
			proListMap.put("materialentry", proList);
			WriteBackUtil.writeBackBillForPurOrder("pur_order", proListMap, srcEntryIdList, srcEntryId_qtyMap, operation);
		}

	}
}
