/*
 * Synchronizes purchase inbound bills from inbound data through the BillCoreHelper add hooks, with
 * header and entry data keyed by lowercased billno. Before the add, new bills get iscentersettle
 * from hasvirtual and each entry's srcbillid, purchase type is filled from the orders, and tax
 * totals are summed onto the header. After the add, the bills chosen by OrderUtil are written back
 * to source documents with "audit", and each bill gets its own message that lists its shipping
 * bills. New headers are marked confirmed, and the queries also read iscentersettle, purtype.id
 * and sumcheckqty.
 */
package kd.scm.common.eip.helper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MessageSendUtil;
import kd.scm.common.util.OrderUtil;

/**
 * 采购入库单同步
 *
 */
public class PurInstockHelper extends BillCoreHelper {

	private static Log log = LogFactory.getLog(PurInstockHelper.class);

	private static String ENTITY_KEY = "pur_instock";

	protected String getEntityKey() {
		return ENTITY_KEY;
	}

	@Override
	protected void afterAddEntityTransaction(List<DynamicObject> dynamicObjects,
			Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap) {
		super.afterAddEntityTransaction(dynamicObjects, headDataMap, entryDataMap);

	}

	@Override
	protected DynamicObject setHeadDefaultProperties(DynamicObject obj) {
		// Parent defaults are applied first, then cfmstatus is overridden with the confirmed
		// value.
		obj = super.setHeadDefaultProperties(obj);
		obj.set("cfmstatus", ConfirmStatusEnum.CONFIRM.getVal());
		return obj;
	}

	@Override
	protected String getSelectfields(Set<String> keySet) {
		StringBuilder selectFields = new StringBuilder();
		selectFields.append(super.getSelectfields(keySet));
		selectFields.append(',').append("iscentersettle");
		return selectFields.toString();
	}

	@Override
	protected String getEntrySelectfields(Set<String> keySet, String entryKey) {
		StringBuilder selectFields = new StringBuilder();
		selectFields.append(super.getEntrySelectfields(keySet, entryKey));
		// The purchase type id and the summed check quantity are added to the entry query.
		selectFields.append(',').append("purtype").append('.').append("id");// 采购方式
		selectFields.append(',').append("sumcheckqty");// 累计对账数量
		return selectFields.toString();
	}

	@Override
	protected void beforeAddEntity(List<DynamicObject> dynamicObjects, 
			Map<String, Map<String, Object>> headDataMap,
			Map<String, Map<String, Object>> entryDataMap) {
		super.beforeAddEntity(dynamicObjects, headDataMap, entryDataMap);
		// 新增的单据按报文的hasvirtual设置是否中心统一核算，并回填分录的来源单据ID
		List<DynamicObject> newDynamicObjects = new ArrayList<>();
		// Header lookups use the lowercased billno, so every bill needs header data under that key
		// or the lookup returns null.
		for (DynamicObject dynamicObject : dynamicObjects) {
			String billno = dynamicObject.getString(getBillNumber());
			// newDynamicObjects collects bills whose message type is not "1"; here it is only used
			// for the logged size.
			if (!"1".equals(headDataMap.get(billno.toLowerCase()).get("type"))) {
				newDynamicObjects.add(dynamicObject);
			}
			// A bill with a null or 0 pk counts as new. Only new bills take iscentersettle from
			// hasvirtual ("1" gives "1"; any other value, missing included, gives "0") and copy
			// the header "id" into every entry's srcbillid.
			if (dynamicObject.getPkValue() == null || (Long) dynamicObject.getPkValue() == 0) {
				if ("1".equals(headDataMap.get(billno.toLowerCase()).get("hasvirtual"))) {
					dynamicObject.set("iscentersettle", "1");
				} else {
					dynamicObject.set("iscentersettle", "0");
				}
				
				DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("materialentry");
				for (DynamicObject entry : entryCol) {
					entry.set("srcbillid", headDataMap.get(billno.toLowerCase()).get("id"));
				}
			}
		}
		BizLog.log("@入库单同步purinstockhelper=======>newDynamicObjects.size():" + newDynamicObjects.size());
		// Purchase type is set from the orders before the amounts are summed, and both run before
		// the add.
		OrderUtil.setPurTypeByOrder(dynamicObjects, headDataMap, entryDataMap, getEntryKey());
		sumInstockAmount(dynamicObjects);
	}

	// 汇总分录的税额、价税合计，并set值到单据头上
	protected void sumInstockAmount(List<DynamicObject> dynamicObjects) {
		for (DynamicObject dynamicObject : dynamicObjects) {
			// Totals restart for each bill. Example: entries with taxamount 113 and 226 and tax 13
			// and 26 give sumtaxamount 339 and sumtax 39.
			BigDecimal sumTax = BigDecimal.ZERO;
			BigDecimal sumTaxAmount = BigDecimal.ZERO;
			DynamicObjectCollection materialColl = dynamicObject.getDynamicObjectCollection(this.getEntryKey());
			for (DynamicObject material : materialColl) {
				sumTaxAmount = sumTaxAmount.add(CommonUtil.getBigDecimalPro(material.get("taxamount")));
				sumTax = sumTax.add(CommonUtil.getBigDecimalPro(material.get("tax")));
			}
			dynamicObject.set("sumtax", sumTax);
			dynamicObject.set("sumtaxamount", sumTaxAmount);
		}
	}

	@Override
	protected void afterAddEntity(List<DynamicObject> dynamicObjects,
			Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap) {
		super.afterAddEntity(dynamicObjects, headDataMap, entryDataMap);
		// Only the bills OrderUtil selects by order are written back with the "audit" action.
		List<DynamicObject> writeBackDynamicObjects = OrderUtil.getWriteBackObjesByOrder(dynamicObjects, headDataMap, getEntryKey());
		PurInstockWriteUtilHelper.writeBackSrcBill(writeBackDynamicObjects, headDataMap, entryDataMap, ENTITY_KEY,
				"audit");

		// extraMap is shared across bills, and every key is set again in each pass, so no value
		// carries over from the previous bill.
		Map<String, String> extraMap = new HashMap<>(3);
		StringBuilder content = new StringBuilder();
		Map<String, Set<String>> inStockOfSal = MessageSendUtil.getAllSalOutStockBill(dynamicObjects);
		for (DynamicObject dynamicObject : dynamicObjects) {
			// 每张单据单独生成消息内容
			content.setLength(0);
			// Shipping bill numbers are looked up by the inbound bill's id as a string.
			Set<String> salOutBillNos = inStockOfSal.get(dynamicObject.getString("id"));
			Iterator<String> stringIterator = salOutBillNos.iterator();
			extraMap.put("tplScene", "purinstockquery");
			extraMap.put("orgScopeType", "rcvorgscope");
			extraMap.put("title", ResManager.loadKDString("已经生效请查询。", "PurInstockHelper_0", "scm-common", new Object[0]));
			StringBuilder salBillNo = new StringBuilder();
			while (stringIterator.hasNext()) {
				// Joins the numbers with '、'; the trailing separator is cut off below, so
				// {"XS1","XS2"} becomes "XS1、XS2".
				salBillNo.append(stringIterator.next()).append('、');
			}
			content.append(ResManager.loadKDString("已经生效，请登录系统进行入库查询。", "PurInstockHelper_1", "scm-common", new Object[0]));
			// The shipping-bill line is appended only when the bill has at least one shipping bill
			// number.
			if (salBillNo.length() > 0) {
				content.append(MessageFormat.format(
						ResManager.loadKDString("本次处理的发货单如下：{0}", "PurInstockHelper_2", "scm-common", new Object[0]),
						salBillNo.subSequence(0, salBillNo.length() - 1)));
			}
			extraMap.put("content", content.toString());
			MessageSendUtil.send(dynamicObject, extraMap);
		}
	}

	protected boolean isHasOrder(List<DynamicObject> objs) {
		Set<String> poIdSet = new HashSet<String>();
		for (DynamicObject obj : objs) {
			DynamicObjectCollection cols = obj.getDynamicObjectCollection(this.getEntryKey());
			for (DynamicObject col : cols) {
				String poBillId = col.getString("pobillid");
				if (null != poBillId && !poBillId.isEmpty())
					poIdSet.add(poBillId);
			}
		}
		String selectFields = "billno,id";
		QFilter filter = new QFilter("materialentry.pobillid", "in", poIdSet);
		DynamicObjectCollection cols = ORM.create().query("pur_order", selectFields, new QFilter[] { filter });
		if (cols.size() != poIdSet.size()) {
		}
		return true;
	}
}
