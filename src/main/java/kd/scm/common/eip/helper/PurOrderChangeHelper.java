/*
 * Prepares incoming purchase-order change bills (pur_ordchange) before the base helper saves them,
 * and sends messages after the save. Before saving, it matches each new bill's material entries to
 * existing pur_order entries by poentryid. It marks each entry as added or changed and copies the
 * order's old quantity, price, tax, discount, delivery date and address into the "old" fields. It
 * also fills the header's source order id, bill number, creation time and earliest delivery. Once
 * every bill is handled, the matched source orders are set to ALERT confirm status and saved.
 * After the save transaction, one confirmation message is sent per bill. getAttachments downloads
 * attachments named in the header data and uploads them again.
 */
package kd.scm.common.eip.helper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ChangeTypeEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.isc.util.ISCUtil;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.AttachmentUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MessageSendUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class PurOrderChangeHelper extends BillCoreHelper {
	private static Log log = LogFactory.getLog(PurReceiptHelper.class);

	private static String ENTITY_KEY = "pur_ordchange";

	protected String getEntityKey() {
		return ENTITY_KEY;
	}

	@Override
	protected String getEntryKey() {
		return "materialentry";
	}

	@Override
	protected void afterAddEntityTransaction(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap) {
		super.afterAddEntityTransaction(dynamicObjects, headDataMap, entryDataMap);
		Map<String, String> extraMap = new HashMap<>();
		// Every bill in the batch shares one extra map, so each message uses the
		// purorderalterconfirm template scene.
		extraMap.put("tplScene", "purorderalterconfirm");
		for (DynamicObject dynamicObject : dynamicObjects) {
			MessageSendUtil.send(dynamicObject, extraMap);
		}
	}

	@Override
	protected DynamicObject setHeadDefaultProperties(DynamicObject obj) {
		// New change bills start unconfirmed, with origin fixed to "2".
		obj.set("cfmstatus", ConfirmStatusEnum.UNCONFIRM.getVal());
		obj.set("origin", "2");
		return obj;
	}

	@Override
	protected DynamicObject setEntryDefaultProperties(DynamicObject obj) {
		obj = super.setEntryDefaultProperties(obj);
		// The entry is forced to CHANGE unless both the isNewChangeLogic parameter and the XK
		// config are on. In that case, whatever change type the entry already carries is kept.
		if (!isNewChangeLogic() || !ApiConfigUtil.hasXKScmConfig()) {
			obj.set("chgtype", ChangeTypeEnum.CHANGE.getVal());
		}
		return super.setEntryDefaultProperties(obj);
	}

	private static boolean isNewChangeLogic() {
		// Runs a database query on every call, and beforeAddEntity calls it once per matched
		// entry. It is true only when a pur_updateparamconfig row has paramkey isNewChangeLogic
		// and paramvalue Y.
		return QueryServiceHelper.exists("pur_updateparamconfig", new QFilter[]{new QFilter("paramkey", "=", "isNewChangeLogic")
				.and(new QFilter("paramvalue", "=", "Y"))});
	}

	@Override
	protected void beforeAddEntity(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap,
								   Map<String, Map<String, Object>> entryDataMap) {
		super.beforeAddEntity(dynamicObjects, headDataMap, entryDataMap);
		Set<String> srcPobillIdSet = new HashSet<>(dynamicObjects.size());
		// Created once for the whole batch and never cleared, so order entries loaded for an
		// earlier bill stay available when later bills are matched.
		HashMap<String, DynamicObject> oldKeyVal = new HashMap<>();
		for (DynamicObject dynamicObject : dynamicObjects) {
			boolean isc = ISCUtil.isISC();
			// Outside ISC, a bill whose primary key is already set and nonzero is treated as
			// existing and skipped. The cast assumes the key is a long.
			if (!isc && dynamicObject.getPkValue() != null && (long) dynamicObject.getPkValue() != 0) {
				continue;
			}
			DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("materialentry");
			DataEntityPropertyCollection dataEntityProperties = entryCol.getDynamicObjectType().getProperties();
			ArrayList<String> poEntryIdList = new ArrayList<>(entryCol.size());
			for (DynamicObject colRow : entryCol) {
				poEntryIdList.add(colRow.getString("poentryid"));
			}

			String billno = dynamicObject.getString(getBillNumber());
			
			// Header data is keyed by the lowercased bill number. The id found there is used as
			// the source order id unless the ISC branch below replaces it.
			String poBillId = String.valueOf(headDataMap.get(billno.toLowerCase()).get("id"));


			String select = "materialentry.id id,materialentry.qty qty,materialentry.taxprice taxprice,"
					+ "materialentry.taxrate taxrate,materialentry.dctrate dctrate,"
					+ "materialentry.entrydelidate entrydelidate,materialentry.deliaddr deliaddr,materialentry.poentryid poentryid";
			Map<String, Map<String, Object>> params = new HashMap<>(1);
			Map<String, Object> poEntryIdMap = new HashMap<>(1);
			poEntryIdMap.put("in", poEntryIdList);
			params.put("materialentry.poentryid", poEntryIdMap);
			// Loads only the pur_order entries whose poentryid appears in this bill's entries.
			DynamicObjectCollection oldValues = ORMUtil.queryDynamicObjectCollection("pur_order", select, params);
			for (DynamicObject oldRow : oldValues) {
				String poentryid = oldRow.getString("poentryid");
				// A blank or "0" poentryid marks an entry with no source link, so it is never put
				// in the lookup.
				if(StringUtils.isBlank(poentryid) || "0".equals(poentryid))
				{
					continue;
				}
				oldKeyVal.put(poentryid, oldRow);
			}
			for (DynamicObject colRow : entryCol) {
				DynamicObject oldVal = oldKeyVal.get(colRow.getString("poentryid"));
				// An entry with no matching order entry is new. For example, poentryid 900 with no
				// loaded row becomes ADD, while a matched entry keeps its change type and gets the
				// old values.
				if (null == oldVal) {
					colRow.set("chgtype", ChangeTypeEnum.ADD.getVal());
				} else {
					if(!isNewChangeLogic() || !ApiConfigUtil.hasXKScmConfig()) {
						colRow.set("chgtype", ChangeTypeEnum.CHANGE.getVal());
					}
					dataEntityProperties.get("qtyold").setValue(colRow, oldVal.get("qty"));
					dataEntityProperties.get("taxpriceold").setValue(colRow, oldVal.get("taxprice"));
					dataEntityProperties.get("taxrateold").setValue(colRow, oldVal.get("taxrate"));
					dataEntityProperties.get("dctrateold").setValue(colRow, oldVal.get("dctrate"));
					dataEntityProperties.get("delidateold").setValue(colRow, oldVal.get("entrydelidate"));
					dataEntityProperties.get("deliaddrold").setValue(colRow, oldVal.get("deliaddr"));

				}
			}
			/**
			 * ISC 情况下 表头关联PO表单id 使用单据自身的pobillid
			 * 否则使用表头数据中按单据编号匹配到的id
			 * */
			if (isc) {
				srcPobillIdSet.add(dynamicObject.getString("pobillid"));
				poBillId = dynamicObject.getString("pobillid");
			} else {
				srcPobillIdSet.add(poBillId);
			}
			// Under the CQ or XK config the incoming bill number is kept. Otherwise it becomes the
			// number, an underscore and a date-based string, so repeated changes to one order get
			// distinct numbers.
			if (ApiConfigUtil.hasCQScmConfig()) {
				dynamicObject.set(getBillNumber(), billno);
			} else if (ApiConfigUtil.hasXKScmConfig()) {
				dynamicObject.set(getBillNumber(), billno);
			} else {
				dynamicObject.set(getBillNumber(), billno + "_" + CommonUtil.getBillnoByDate(new Date()));
			}
			dynamicObject.set("createtime", new Date());
			dynamicObject.set("pobillid", poBillId);


			// minDeliInfo is recomputed on each of these calls. The header delivery fields are
			// written only when at least one entry has a delivery date.
			if (minDeliInfo(entryCol).containsKey("delidate")) {
				dynamicObject.set("delidate", minDeliInfo(entryCol).get("delidate"));
				dynamicObject.set("deliaddress", minDeliInfo(entryCol).get("deliaddress"));
			}

			// A submitted change bill has not been audited yet, so any incoming auditor and audit
			// date are cleared.
			if (BillStatusEnum.SUBMIT.getVal().equals(dynamicObject.getString("billstatus"))) {
				dynamicObject.set("auditdate", null);
				dynamicObject.set("auditor", null);
			}
		}

		// Runs once after the loop, so all collected source orders are updated in a single load
		// and save.
		changeSrcPurOrderStatus(srcPobillIdSet);
	}

	/**
	 * Returns the earliest non-null entrydelidate together with that entry's deliaddr. On a tie
	 * the first entry wins, and the map is empty if no entry has a date. Dates of the 5th, null
	 * and the 3rd give the 3rd.
	 */
	private Map<String, Object> minDeliInfo(DynamicObjectCollection dynamicObjectCollection) {
		Map<String, Object> resultMap = new HashMap<>();
		if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				if (resultMap.size() > 0 && dynamicObject.getDate("entrydelidate") != null) {
					if (((Date) resultMap.get("delidate")).after(dynamicObject.getDate("entrydelidate"))) {
						resultMap.put("delidate", dynamicObject.getDate("entrydelidate"));
						resultMap.put("deliaddress", dynamicObject.getString("deliaddr"));
					}
				} else if (resultMap.size() <= 0 && dynamicObject.getDate("entrydelidate") != null) {
					resultMap.put("delidate", dynamicObject.getDate("entrydelidate"));
					resultMap.put("deliaddress", dynamicObject.getString("deliaddr"));
				}
			}
		}
		return resultMap;
	}

	/**
	 * Loads the orders whose materialentry.pobillid is in the set and sets each to ALERT. Saving
	 * is skipped when nothing was loaded.
	 */
	private void changeSrcPurOrderStatus(Set<String> srcPobillIdSet) {
		String selectfields = "id,billno,billstatus,cfmstatus";
		Map<String, Map<String, Object>> paramMap = new HashMap<>();
		Map<String, Object> poBillIdMap = new HashMap<>();
		poBillIdMap.put("in", srcPobillIdSet);
		paramMap.put("materialentry.pobillid", poBillIdMap);
		DynamicObject[] objs = ORMUtil.load("pur_order", selectfields, paramMap);
		for (DynamicObject obj : objs) {
			obj.set("cfmstatus", ConfirmStatusEnum.ALERT.getVal());
		}
		if (objs.length > 0) {
			SRMStoreDataTraceHelper.saveStoreData(objs);
		}

	}

	public List<DynamicObject> getAttachments(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap) {
		List<DynamicObject> attachList = new ArrayList<>();
		for(DynamicObject bill : dynamicObjects){
			// Unlike beforeAddEntity, this looks up header data by the lowercased pobillno.
			Map<String, Object> billMap = headDataMap.get(bill.getString("pobillno").toLowerCase());
			List<Object> attachmentList = JSONArray.fromObject(billMap.get("attachment"));
			for (Object attachment : attachmentList) {
				// Elements that are null, empty or the literal text "null" are skipped.
				if (attachment != null && !StringUtils.isEmpty(attachment.toString()) && !"null".equals(attachment.toString())) {
					Map<String, Object> attachMap = JSONObject.fromObject(attachment);
					// Each attachment gets a fresh uid. Its file is then fetched by id, uploaded
					// again, and its url is replaced with the new upload's url before the
					// attachment object is built for the bill.
					attachMap.put("uid", UUID.randomUUID().toString());

					String url = AttachmentUtil.getUrl(String.valueOf(attachMap.get("id")));
					InputStream in = AttachmentUtil.getFile(url);
					String fileUrl = AttachmentUtil.uploadFile(in, attachMap);
					attachMap.put("url", fileUrl);
					attachList.add(AttachmentUtil.createAttachmentData(bill, attachMap));
				}
			}
		}
		return attachList;
	}
}
