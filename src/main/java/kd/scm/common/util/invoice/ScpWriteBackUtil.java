/*
 * Rolls invoice lines up into per-entry amount and quantity totals and writes them into the
 * invoiced amount and invoiced quantity fields of purchase orders and of the source bills the
 * lines came from. The public methods group the lines of each invoice's entryentity1 collection in
 * nested maps: target bill type, then entry key, then "amount" and "qty". Each group goes to the
 * private writeBack, which loads the matching bills, adds or subtracts the totals on each material
 * entry and passes the bills to SRMStoreDataTraceHelper.saveStoreData. With the clearing option,
 * every target is first zeroed and then rebuilt by a second, accumulating pass, so the clearing
 * calls run first.
 */
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * @Description：供应链回写工具类，包括但不限于发票金额/数量的回写
 */
public class ScpWriteBackUtil {
	 /**
     * 保存方法 新增
     */
    public final static Boolean SAVE_OP = true;
    /**
     * 删除方法 删除
     */
    public final static Boolean DEL_OP = false;
    /**
     * 清除历史数据
     */
    public final static Boolean NEED_CLEAN_DATA = true;
    /**
     * 同步新数据
     */
    public final static Boolean UN_NEED_CLEAN_DATA = false;
    
    private static Log log = LogFactory.getLog(ScpWriteBackUtil.class);
    /**
     * @param dyoList 发票
     * @param flag 来区分是保存操作还是删除操作   便于区分回写类型。
     * @param isUpdate 是否需要先清除历史值 true:先清除再同步数据
     * 						  false:只同步数据
     * 
     * @描述
     * 清除的时候同时对采购订单和源单进行清除处理，再进行同步。
     */
    public static void writeBackInvoiceAmtAndQty(List<DynamicObject> dyoList, Boolean flag,Boolean isUpdate) {
    	// Null or empty input returns before any bill is loaded, so neither the clearing pass nor
    	// the accumulating pass runs.
    	if (null ==dyoList || 0 == dyoList.size()) {
    		log.info("method:writeBackInvoiceAmtAndQty dyoList is null");
    		return;
		}
        // Maps each purchase order entry id (poentryid1) to running "amount" and "qty" totals; for
        // example, two lines on the same entry with amounts 100 and 30 and quantities 2 and 1 end
        // as amount 130 and qty 3.
        HashMap<String, HashMap<String, BigDecimal>> orderMap = new HashMap<>(1024);    // key 为 采购单ID  value 中 HashMap<String,BigDecimal >  key 为 amount或者 qty
        // Groups source-bill totals first by source bill type, which writeBack later uses as the
        // entity key to load, then by source entry id (srcentryid1), with the same "amount"/"qty"
        // inner map.
        HashMap<String, HashMap<String, HashMap<String, BigDecimal>>> inOrRevMap = new HashMap<>(1024);  //key 为 单据的Type
        // Source bill types whose lines are kept out of both the order and source totals, read
        // once before the loop.
        Set<String> deductBill = PurCheckMappingUtils.getDeductBill();
		for (DynamicObject dyo : dyoList) {

				DynamicObjectCollection dyoCol = dyo.getDynamicObjectCollection("entryentity1");
				if (null == dyoCol || dyoCol.size() == 0) {
					continue;
				}
				for (DynamicObject temp : dyoCol) {
					// Lines without a purchase order entry id are skipped entirely, so here a
					// source bill only receives totals from lines that also point at an order
					// entry.
					String poEntryId = temp.getString("poentryid1");
					String srcBillType = temp.getString("srcbilltype1");
					//非采购单回写
					if(StringUtils.isEmpty(poEntryId)) continue;
					BigDecimal invoiceAmt = temp.getBigDecimal("actchecktaxamount"); // 含税金额
					BigDecimal invoiceQty = temp.getBigDecimal("qty1");

					// Deduct-bill lines never reach the order or source-bill totals.
					if(!StringUtils.isEmpty(srcBillType) && deductBill.contains(srcBillType))continue;
					HashMap<String, BigDecimal> orderEntryMap = orderMap.get(poEntryId);
					// 如果为空，表示没有放入orderMap中进行保存
					if( null == orderEntryMap  ){
						orderEntryMap = new HashMap<>(1024);
					}
					BigDecimal oldInvoiceAmt = orderEntryMap.get("amount");
					BigDecimal oldInvoiceQty = orderEntryMap.get("qty");
					// The first line for an entry stores its values as they are and later lines
					// are added, so null here only means the entry has not been seen yet.
					oldInvoiceAmt = null == oldInvoiceAmt ? invoiceAmt : oldInvoiceAmt.add(invoiceAmt);
					oldInvoiceQty = null == oldInvoiceQty ? invoiceQty : oldInvoiceQty.add(invoiceQty);
					orderEntryMap.put("amount", oldInvoiceAmt);
					orderEntryMap.put("qty", oldInvoiceQty);
					// A line with an order entry but no source bill type counts toward the order
					// totals only.
					orderMap.put(poEntryId, orderEntryMap);  // 将该笔数据作为基础数据存放
					//往来账单据回写，处理单据关联的其它来源的回写
					if(StringUtils.isEmpty(srcBillType))continue;  //构建源单回写的数据
					String srcEntryId = temp.getString("srcentryid1");
					// Inner maps are created when first needed and put back every time, which
					// changes nothing for existing keys and registers new ones.
					HashMap<String, HashMap<String, BigDecimal>> inOrRevEntryMap = inOrRevMap.get(srcBillType);
					if( null == inOrRevEntryMap  ){
						inOrRevEntryMap = new HashMap<>(1024);
					}
					HashMap<String, BigDecimal> inOrRevAmountMap =  inOrRevEntryMap.get(srcEntryId);
					if( null == inOrRevAmountMap  ){
						inOrRevAmountMap = new HashMap<>(1024);
					}
					BigDecimal oldInvoiceEntryAmt = inOrRevAmountMap.get("amount");
					BigDecimal oldInvoiceEntryQty = inOrRevAmountMap.get("qty");
					oldInvoiceEntryAmt = null == oldInvoiceEntryAmt ? invoiceAmt : oldInvoiceEntryAmt.add(invoiceAmt);
					oldInvoiceEntryQty = null == oldInvoiceEntryQty ? invoiceQty : oldInvoiceEntryQty.add(invoiceQty);
					inOrRevAmountMap.put("amount", oldInvoiceEntryAmt);
					inOrRevAmountMap.put("qty", oldInvoiceEntryQty);
					inOrRevEntryMap.put(srcEntryId,inOrRevAmountMap);
					inOrRevMap.put(srcBillType,inOrRevEntryMap);
				}


		}
		// Clearing runs before accumulating for the order and for every source type, so the totals
		// are rebuilt from zero rather than added onto earlier values; each writeBack call loads
		// its bills again.
		if(isUpdate){
			writeBack("pur_order", orderMap, flag, NEED_CLEAN_DATA);
			for(Map.Entry<String, HashMap<String, HashMap<String, BigDecimal>>> tempMap : inOrRevMap.entrySet()) {
				writeBack(tempMap.getKey(), tempMap.getValue(), flag, NEED_CLEAN_DATA);
			}
		}
        // The accumulating pass runs in every case, adding totals on save or subtracting them on
        // delete according to flag.
        writeBack("pur_order", orderMap, flag, UN_NEED_CLEAN_DATA);
        for(Map.Entry<String, HashMap<String, HashMap<String, BigDecimal>>> tempMap : inOrRevMap.entrySet()) {
			writeBack(tempMap.getKey(), tempMap.getValue(), flag,UN_NEED_CLEAN_DATA);
		}
    }

    /**
     * Loads the bills of entityKey whose material entries match the keys of writeBackMap. It then
     * either zeroes invoiceamt and invoiceqty on their entries (isUpdate true) or adds or
     * subtracts the totals entry by entry, and finally passes all loaded bills to saveStoreData.
     * An empty entity key, an empty map or no loaded bills return early with a log line.
     */
    private static void writeBack(String entityKey, HashMap<String,HashMap<String ,BigDecimal>> writeBackMap,
								  Boolean flag, Boolean isUpdate) {
    	if(StringUtils.isEmpty(entityKey)){
    		log.info("writeBack method failed to execute, cause by empty entityKey");
    		return;
		}
        if(null == writeBackMap || writeBackMap.size() == 0){
        	log.info("writeBack method failed to execute, cause by empty writeBackMap");
			return ;
		}
        QFilter filter = null;
        String queryStr = "billno,billstatus,materialentry.id, materialentry.qty, materialentry.taxamount,materialentry.invoiceqty,materialentry.invoiceamt";
        // Order keys are matched on materialentry.poentryid as strings. Other bill types are
        // matched on the entry id, so their keys must parse as long values, and a non-numeric key
        // throws NumberFormatException.
        if("pur_order".equals(entityKey) || "scp_order".equals(entityKey)){   // 采购订单或者是供应云订单
            filter =  new QFilter("materialentry.poentryid", "in", writeBackMap.keySet());
            queryStr = "billno,billstatus,materialentry.id, materialentry.poentryid, materialentry.qty, materialentry.taxamount,materialentry.invoiceqty,materialentry.invoiceamt";
        }else{
			//源单参数统一为字符串类型
            Set<Long> writeBackSet = writeBackMap.keySet().stream().map(s->Long.parseLong(s.trim())).collect(Collectors.toSet());
			filter = new QFilter("materialentry.id", "in", writeBackSet);
        }
        DynamicObject[] dyoList = BusinessDataServiceHelper.load(entityKey, queryStr, new QFilter[] { filter });
        if(null == dyoList || dyoList.length == 0){
        	log.info("writeBack method failed to execute, cause by empty db query result");
			return ;
		}
        for (DynamicObject temp : dyoList) {
            DynamicObjectCollection cols = temp.getDynamicObjectCollection("materialentry");
            if(null == cols || cols.size() == 0){
            	continue;
			}
            for (DynamicObject col : cols) {
                if(isUpdate){
                    // Clearing touches every material entry of each loaded bill, not only those
                    // with totals in the map, and skips the accumulation below.
                    col.set("invoiceamt", BigDecimal.ZERO);
                    col.set("invoiceqty", BigDecimal.ZERO);
                    continue;
                }
                BigDecimal oldAmt = col.getBigDecimal("invoiceamt");
                BigDecimal oldQty = col.getBigDecimal("invoiceqty");
                col.getBigDecimal("taxamount"); // 订单含税金额
                col.getBigDecimal("qty");
                String entryId = col.getString("id"); // 录源单单据分录标识;
                // For pur_order the lookup key is the poentryid, matching the keys built from
                // poentryid1; for other types it is the entry id.
                if("pur_order".equals(entityKey)){ // 如果是订单，则用对应订单上的分录ID，即字段为poentryid
                    entryId = col.getString("poentryid");  // 订单的标识为 poentryid ，其它非订单使用id
                }

                // Entries of a loaded bill with no total in the map keep their current values.
                HashMap<String, BigDecimal> amtOrQtyMap = writeBackMap.get(entryId);
                if(null == amtOrQtyMap || amtOrQtyMap.size() == 0){
                	continue;
				}
                BigDecimal originalAmt = amtOrQtyMap.get("amount");
                BigDecimal originalQty = amtOrQtyMap.get("qty");
                BigDecimal amt = BigDecimal.ZERO;
                BigDecimal qty = BigDecimal.ZERO;
                if("pur_order".equals(entityKey)){ // 采购单不需要转换为正数
                    amt = originalAmt;
                    qty = originalQty;
                }else{ // 非采购单需要转换为正数
                    // Source-bill totals are applied as magnitudes: a summed amount of -50 adds 50
                    // on save and subtracts 50 on delete. An order total of -50 on save lowers the
                    // order's invoiced amount by 50.
                    amt = originalAmt.abs();
                    qty = originalQty.abs();
                }

                // A flag that is neither SAVE_OP nor DEL_OP, such as null, leaves the values as
                // read and still sets them back.
                if (SAVE_OP.equals(flag))  { // 如果是保存的话，则加上这些数
                    if(null != amt) {
                        oldAmt = oldAmt.add(amt);
                    }
                    if(null != qty) {
                        oldQty = oldQty.add(qty);
                    }
                } else if (DEL_OP.equals(flag))  {// 删除，则减去这些数
                    if(null != amt) {
                        oldAmt = oldAmt.subtract(amt);
                    }
                    if(null != qty) {
                        oldQty = oldQty.subtract(qty);
                    }
                }
                col.set("invoiceamt", oldAmt);
                col.set("invoiceqty", oldQty);
            }
        }
		// Handed over once per call, after the entries of all loaded bills have been changed.
		SRMStoreDataTraceHelper.saveStoreData(dyoList);   //增加单据关联数据追溯
        
    }
    
    /**
     * @Description：用于返写其他来源单据信息
     */
    public static void writeBackSrcBillInvoiceAmtAndQty(List<DynamicObject> dyoList, Boolean flag,Boolean isUpdate) {
        // Builds only source-bill totals, grouped by source type and source entry id as in
        // writeBackInvoiceAmtAndQty. Unlike there, it keeps lines without a purchase order entry
        // and does not filter deduct-bill types, and its writes only accumulate, with no clearing
        // pass.
        if (null ==dyoList || 0 == dyoList.size()) {
            log.info("method:writeBackSrcBillInvoiceAmtAndQty dyoList is null");
            return;
        }
        HashMap<String, HashMap<String, HashMap<String, BigDecimal>>> inOrRevMap = new HashMap<>(1024);  //key 为 单据的Type
        for (DynamicObject dyo : dyoList) {
            DynamicObjectCollection dyoCol = dyo.getDynamicObjectCollection("entryentity1");
            if (null == dyoCol || dyoCol.size() == 0) {
                continue;
            }
            for (DynamicObject temp : dyoCol) {
                BigDecimal invoiceAmt = temp.getBigDecimal("actchecktaxamount"); // 含税金额
                BigDecimal invoiceQty = temp.getBigDecimal("qty1");
                String srcBillType = temp.getString("srcbilltype1");
                  //构建源单数据
                if(StringUtils.isEmpty(srcBillType)) {
                    continue;
                }
                String srcEntryId = temp.getString("srcentryid1");
                HashMap<String, HashMap<String, BigDecimal>>
									inOrRevEntryMap = inOrRevMap.get(srcBillType);
                if( null == inOrRevEntryMap  ){
                    inOrRevEntryMap = new HashMap<>(1024);
                }
                HashMap<String, BigDecimal> inOrRevAmountMap =  inOrRevEntryMap.get(srcEntryId);
                if( null == inOrRevAmountMap  ){
                    inOrRevAmountMap = new HashMap<>(1024);
                }
                BigDecimal oldInvoiceEntryAmt = inOrRevAmountMap.get("amount");
                BigDecimal oldInvoiceEntryQty = inOrRevAmountMap.get("qty");
                oldInvoiceEntryAmt = null == oldInvoiceEntryAmt ? invoiceAmt : oldInvoiceEntryAmt.add(invoiceAmt);
                oldInvoiceEntryQty = null == oldInvoiceEntryQty ? invoiceQty : oldInvoiceEntryQty.add(invoiceQty);
                inOrRevAmountMap.put("amount", oldInvoiceEntryAmt);
                inOrRevAmountMap.put("qty", oldInvoiceEntryQty);
                inOrRevEntryMap.put(srcEntryId,inOrRevAmountMap);
                inOrRevMap.put(srcBillType,inOrRevEntryMap);
            }
        }
        //往来账单据回写，处理单据关联的其它来源的回写
        for(Map.Entry<String, HashMap<String, HashMap<String, BigDecimal>>> tempMap : inOrRevMap.entrySet()) {
            writeBack(tempMap.getKey(), tempMap.getValue(), flag,UN_NEED_CLEAN_DATA);
        }
    }

}
