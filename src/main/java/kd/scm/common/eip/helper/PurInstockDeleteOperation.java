/*
 * Deletes purchase inbound bills ("pur_instock") named in the inbound message and keeps related
 * documents in step around the delete. beforeDelete sorts the loaded bills by businessdirect.
 * Non-return bills write back to their source bills and part-reject quantities. Check relations
 * are cleared for every entry. Return bills get order return quantities written back, but only
 * when the message lists them with a type other than "1". partRejWriteBack stores purchase order
 * entry ids under the "entryid" param, and delete later reads that param to report order logstatus
 * under "pur_order". All message reads go through the inherited param "data", a JSON array of
 * bills.
 */
package kd.scm.common.eip.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.eip.args.OperationArgs;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.WriteBackUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class PurInstockDeleteOperation extends BillOpration {

	private static Log log = LogFactory.getLog(PurInstockDeleteOperation.class);

	protected String getOperationKey() {
		return "delete";
	}

	protected String getEntityKey() {
		return "pur_instock";
	}

	@Override
	protected String getSelectFields() {
		// Adds to the parent field list the entry and header fields that the delete hooks read:
		// seq builds the write-back keys, the entry pk feeds the check-relation cleanup and
		// businessdirect picks return or normal handling.
		StringBuilder selectSb = new StringBuilder();
		selectSb.append(super.getSelectFields()).append(',');
		selectSb.append("materialentry").append('.').append("id");
		selectSb.append(',');
		selectSb.append("materialentry").append('.').append("seq");
		selectSb.append(',');
		selectSb.append("materialentry").append('.').append("qty");
		selectSb.append(',');
		selectSb.append("materialentry").append('.').append("basicqty");
		selectSb.append(',');
		selectSb.append("materialentry").append('.').append("unit");
		selectSb.append(',');
		selectSb.append("materialentry").append('.').append("basicunit");
		selectSb.append(',');
		selectSb.append("materialentry").append('.').append("entrystatus");
		selectSb.append(',');
		selectSb.append("materialentry").append('.').append("poentryid");
		selectSb.append(',');
		selectSb.append("materialentry").append('.').append("pobillid");
		selectSb.append(',');
		selectSb.append("materialentry").append('.').append("saloutentryid");
		selectSb.append(',');
		selectSb.append("materialentry").append('.').append("saloutid");
		selectSb.append(',');
		selectSb.append("materialentry").append('.').append("srcentryid");
		selectSb.append(',');
		selectSb.append("materialentry").append('.').append("srcbillid");
		selectSb.append(',');
		selectSb.append("materialentry").append('.').append("pobillno");
		selectSb.append(',').append("businessdirect");
		selectSb.append(',').append("replenishtype");
		return selectSb.toString();
	}

	@Override
	protected void beforeDelete(OperationArgs opArgs) {
		super.beforeDelete(opArgs);
		DynamicObject[] dys = opArgs.getDynamicObjects();
		// Only a businessdirect of exactly "return" goes to returnDys; any other value, null
		// included, counts as normal.
		List<DynamicObject> normalDys = new ArrayList<>(8);
		List<DynamicObject> returnDys = new ArrayList<>(8);
		for (DynamicObject dy : dys) {
			String businessdirect = dy.getString("businessdirect");
			if ("return".equals(businessdirect)) {
				returnDys.add(dy);
			}

			else {
				normalDys.add(dy);
			}

		}

		// This must run before delete, because its part-reject step puts the "entryid" param that
		// delete reads to find purchase orders.
		if (!CollectionUtils.isEmpty(normalDys)) {
			this.writeBackSrcBill(opArgs, normalDys);
		}
		if (dys.length > 0) {
			// Check relations are cleared for every bill in opArgs, normal and return alike.
			this.deleteCheckRelation(opArgs);
		}

		if (!CollectionUtils.isEmpty(returnDys)) {
			ArrayList<String> proList = new ArrayList<>();
			// Return-quantity properties on the order that the delete write-back reverses.
			proList.add("suminstockretqty");
			proList.add("suminstockretbaseqty");
			// Only returnDys are written back. A bill is kept only when the message lists its
			// billno with a type other than "1", so bills missing from the message are skipped.
			Map<String, String> billNo_TypeMap = getBillNoTypeMap();
			List<DynamicObject> returnObjList = new ArrayList<>();

			for (DynamicObject purReturnObj : returnDys) {
				String billNo = purReturnObj.getString("billno");
				String type = billNo_TypeMap.get(billNo);
				if (null != type && !type.trim().equals("1")) {
					returnObjList.add(purReturnObj);
				}
			}

			if (!CollectionUtils.isEmpty(returnObjList)) {
				OrderUtil.writeBackOrderReturnInfo(returnObjList, proList, "materialentry", "delete");
			}
		}

	}

	/**
	 * Maps billno to type from the message array and skips elements that lack either key; a
	 * repeated billno keeps the last value. Example: [{"billno":"A","type":"2"},{"billno":"B"}]
	 * gives {A=2}.
	 */
	private Map<String, String> getBillNoTypeMap() {
		Map<String, String> billNoTypeMap = new HashMap<String, String>();
		List<Object> list = JSONArray.fromObject(param.get("data"));

		list.forEach(object -> {
			Map<String, Object> entity = JSONObject.fromObject(object);
			Object type = entity.get("type");
			Object billNo = entity.get("billno");
			if (null != billNo && null != type) {
				billNoTypeMap.put(billNo.toString(), type.toString());
			}
		});
		return billNoTypeMap;
	}

	private void writeBackSrcBill(OperationArgs opArgs, List<DynamicObject> normalDys) {
		// 回写业务单据
		// key:单据编号
		Map<String, Map<String, Object>> headDataMap = new HashMap<String, Map<String, Object>>((int) (normalDys.size() / 0.75));
		// key:单据编号_分录序号
		Map<String, Map<String, Object>> entryDataMap = new HashMap<String, Map<String, Object>>();
		DynamicObjectCollection entryCol = null;
		// Header keys are the lowercased billno and entry keys are that plus "_" and seq, so bill
		// "RK-01" entry seq 2 becomes "rk-01_2"; a repeated billno overwrites the earlier data.
		for (DynamicObject dyn : normalDys) {
			String number = dyn.getString("billno").toLowerCase();
			headDataMap.put(number, DynamicObjectUtil.plainObject2Map(dyn));
			entryCol = dyn.getDynamicObjectCollection("materialentry");
			for (DynamicObject entry : entryCol) {
				entryDataMap.put(number + "_" + entry.get("seq"),
						DynamicObjectUtil.plainObject2Map(entry));
			}
		}
		// Source write-back with the "delete" action runs first, then the part-reject write-back
		// from the message.
		PurInstockWriteUtilHelper.writeBackSrcBill(normalDys, headDataMap, entryDataMap, getEntityKey(), "delete");
		partRejWriteBack(opArgs);
	}

	@SuppressWarnings("unchecked")
	private void partRejWriteBack(OperationArgs opArgs) {
		// Reads the whole message, not just normal bills: every billno goes to inOrRevList, but
		// poentryid values come only from entries of bills whose type is present and not "1".
		List<Object> list = JSONArray.fromObject(param.get("data"));
		ArrayList<String> inOrRevList = new ArrayList<String>();
		Map<String, Object> entryIdMap = new HashMap<String, Object>();
		List<Object> poEntryIdList = new ArrayList<Object>();
		list.forEach(object -> {
			Map<String, Object> entity = JSONObject.fromObject(object);
			Object billNoObject = entity.get("billno");
			if (null != billNoObject) {
				inOrRevList.add(billNoObject.toString());
			}

			Object type = entity.get("type");
			// Here type is not trimmed, unlike getBillNoTypeMap, so a value such as " 1" counts as
			// a non-"1" type here.
			if (null != type && !type.toString().equals("1")) {
				List<Object> entryList = JSONArray.fromObject(entity.get("entryentity"));
				for (Object entry : entryList) {
					Map<String, Object> entryMap = JSONObject.fromObject(entry);
					Object poEntryId = entryMap.get("poentryid");
					if (null != poEntryId) {
						poEntryIdList.add(poEntryId);
					}
				}
			}

		});
		// The list is published as "entryid" so getPurOrderInfo can select the affected orders
		// after the delete.
		entryIdMap.put("entryid", poEntryIdList);
		opArgs.addParam(entryIdMap);
		// The same poentryid list is passed as both of the first two arguments, with the "delete"
		// action.
		WriteBackUtil.partRejWriteBack(poEntryIdList, poEntryIdList, null, inOrRevList,
				"delete");
	}

	@Override
	protected void delete(OperationArgs opArgs) {
		// The parent delete runs first. Then the purchase orders found through the "entryid" param
		// are loaded, and their logstatus is returned to the caller under "pur_order".
		super.delete(opArgs);
		DynamicObject[] purOrderObjs = this.getPurOrderInfo(opArgs);
		Map<String, Object> billMap = new HashMap<>(purOrderObjs.length);
		billMap.put("purOderObjs.length", purOrderObjs != null ? purOrderObjs.length : 0);
		for (DynamicObject purOrder : purOrderObjs) {
			String logStatus = purOrder.getString("logstatus");
			// Each order is keyed by the pobillid of its first entry. Besides these keys, billMap
			// carries the order count under "purOderObjs.length".
			String billId = purOrder.getDynamicObjectCollection("materialentry").get(0).getString("pobillid");
			billMap.put(billId, logStatus);
		}
		opArgs.getReturnData().put("pur_order", billMap);
	}

	private DynamicObject[] getPurOrderInfo(OperationArgs opArgs) {
		// Only logstatus and pobillid are loaded, for orders that have any entry whose poentryid
		// is in the "entryid" list.
		String selectFields = "logstatus,materialentry.pobillid";
		Map<String, Map<String, Object>> paramMap = new HashMap<>(1);
		Map<String, Object> poBillIdMap = new HashMap<>(1);
		poBillIdMap.put("in", opArgs.getParam().get("entryid"));
		paramMap.put("materialentry.poentryid", poBillIdMap);
		return ORMUtil.load("pur_order", selectFields, paramMap);
	}

	private void deleteCheckRelation(OperationArgs opArgs) {
		// Collects the pk of every entry across all bills. Every pur_checkrelation row whose
		// srcentryid matches one of them is deleted, return bills included.
		List<String> entryIdList = new ArrayList<>();
		DynamicObject[] instockObjs = opArgs.getDynamicObjects();
		for (DynamicObject instockObj : instockObjs) {
			DynamicObjectCollection entrys = instockObj.getDynamicObjectCollection("materialentry");
			entrys.forEach(entry -> {
				entryIdList.add(entry.getPkValue().toString());
			});
		}

		log.info("###purInstockDelete deleteCheckRelation:" + CommonUtil.objs2str(entryIdList.toArray()));
		QFilter filter = new QFilter("srcentryid", "in", entryIdList);
		DeleteServiceHelper.delete("pur_checkrelation", new QFilter[] { filter });

	}

	protected DynamicObject[] getExecuteData() {

		// Loads with getSelectFields, so the hooks see the entry fields and businessdirect, and
		// passes the result to throwException before returning it.
		DynamicObject[] objs = ORMUtil.load(this.getEntityKey(), this.getSelectFields(), this.buildCondition(),
				this.getOrderby());
		this.throwException(objs);
		return objs;

	}

}
