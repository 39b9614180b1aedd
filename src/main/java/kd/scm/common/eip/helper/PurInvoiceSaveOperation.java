/*
 * Writes payable (apbill) data from a request back onto purchase invoices (pur_invoice): payable
 * numbers, payable amounts and pay flags on invoices and their entries. initDataMap runs from
 * buildCondition and parses the request's data array into the shared maps and sets. buildCondition
 * then picks one invoice filter from them: invoice ids first, then payable numbers on entries,
 * then purchase order entry ids. After the base save, writeBackInvoicePayInfo runs the EAS path
 * when no invoice id was sent, tracing payable source entries to invoices through receipts,
 * stock-ins and returns; it then applies each payload to the loaded invoices over up to three
 * attempts. The payable-number-to-invoice-id map filled on the EAS path becomes the response data.
 */
package kd.scm.common.eip.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.eip.args.OperationArgs;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.CommonUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

public class PurInvoiceSaveOperation extends BillOpration {

    private static Log log = LogFactory.getLog(PurInvoiceSaveOperation.class);
    private static final String PAYABLENO = "payableno";
    private static final String PAYABLEAMT = "payableamt";
    private static final String CFMNOTE = "cfmnote";

    private Map<String, Map<String, Object>> dataMap = new HashMap<>(); // 发票id->apbill业务数据
    private Map<String, Map<String, Object>> apBillNoDataMap = new HashMap<>(); // 应付单号->apbill业务数据
    /**
     * Purchase order entry ids (poentryid1) from every entry of every record; they become the
     * invoice filter only when no record carried an invoice id or a payable number.
     */
    private Set<String> orderIdSet = new HashSet<>();
    /**
     * Invoice ids sent in the request; when this is empty, writeBackInvoicePayInfo runs
     * writeBackByEAS before its retry loop.
     */
    private Set<Long> invoiceIdSet = new HashSet<>();
    /**
     * Payable number to invoice id, filled only by writeBackByEAS when it applies an amount, and
     * returned by save as the response data.
     */
    private Map<String, String> num_invoiceId = new HashMap<>();

    protected String getOperationKey() {
        return "save";
    }

    protected String getEntityKey() {
        return "pur_invoice";
    }

    @Override
    protected String getSelectFields() {
        // fetchObjsFromDatabase loads with this same list, so reloaded invoices carry the entry
        // pay fields that processEntries and handleApBillNo read and write.
        return "id,billno,org,payableno,payableamt,cfmnote,ispay,entryentity1.poentryid1,entryentity1.id,entryentity1.entrypaybillno,entryentity1.isentrypay,entryentity1.entrypaytype";
    }

    @Override
    protected Map<String, Map<String, Object>> buildCondition() {
        // Fills the shared maps and sets that both the filter below and the later save step read,
        // so buildCondition has to run before save.
        initDataMap();

        Map<String, Map<String, Object>> conditionMap = new HashMap<>(1);

        // Only one filter is built, by priority, in the shape field → {operator → values}.
        // Example: records with invoiceBillId 1001 and number AP1 give only id in [1001]; the
        // payable number filter is used only when no record had an invoice id.
        if (invoiceIdSet.size() > 0) {
            Map<String, Object> idMap = new HashMap<>(1);
            idMap.put("in", dataMap.keySet().stream().map(Long::parseLong).collect(Collectors.toList()));
            conditionMap.put("id", idMap);
        } else if (apBillNoDataMap.size() > 0) {
            Map<String, Object> billNoMap = new HashMap<>(1);
            billNoMap.put("in", apBillNoDataMap.keySet());
            conditionMap.put("entryentity1.entrypaybillno", billNoMap);
        } else {
            Map<String, Object> idMap = new HashMap<>(1);
            idMap.put("in", orderIdSet);
            // The last fallback uses purchase order entry ids, and that set can be empty.
            conditionMap.put("entryentity1.poentryid1", idMap);
        }

        log.info("PurInvoiceSaveOperation#buildCondition#invoiceIdSet" + invoiceIdSet);
        log.info("PurInvoiceSaveOperation#buildCondition#apBillNoDataMap" + apBillNoDataMap.keySet());
        log.info("PurInvoiceSaveOperation#buildCondition#conditionMap" + conditionMap);

        return conditionMap;
    }

    private void initDataMap() {
        // Each element of the data array is one payable record, and one record can add to all
        // three collections.
        List<Object> list = JSONArray.fromObject(param.get("data"));
        list.forEach(object -> {
            Map<String, Object> entity = JSONObject.fromObject(object);
            Object invoiceBillId = entity.get("invoiceBillId");
            // Empty and JSON null ids are skipped; any other value must parse as a long or
            // Long.parseLong throws. A repeated id keeps the later record in dataMap.
            if (!String.valueOf(invoiceBillId).isEmpty() && !JSONNull.getInstance().equals(invoiceBillId)) {
                invoiceIdSet.add(Long.parseLong(String.valueOf(invoiceBillId)));
                dataMap.put(String.valueOf(invoiceBillId), entity);
            }
            if (null != entity.get("entryentity1")) {
                List<Object> entryList = JSONArray.fromObject(entity.get("entryentity1"));
                for (Object entry : entryList) {
                    Map<String, Object> entryMap = JSONObject.fromObject(entry);

                    Object poEntryId = entryMap.get("poentryid1");
                    if (null != poEntryId) {
                        orderIdSet.add(String.valueOf(poEntryId));
                    }
                }
            }

            Object number = entity.get("number");
            if (!JSONNull.getInstance().equals(number) && !String.valueOf(number).isEmpty()) {
                // A repeated payable number keeps the later record.
                apBillNoDataMap.put(String.valueOf(number), entity);
            }
        });
    }

    @Override
    protected void save(OperationArgs opArgs) {
        // The base save runs first; the write-back then works on the objects held in opArgs.
        super.save(opArgs);
        writeBackInvoicePayInfo(opArgs.getDynamicObjects());
        // 处理完成，返回应付单号与发票ID的对应关系
        Map<String, Object> retData = opArgs.getReturnData();
        // Code 200 is set whatever the write-back did, and data stays empty unless the EAS path
        // applied an amount.
        retData.put("code", "200");
        retData.put("data", num_invoiceId);
        opArgs.setReturnData(retData);
    }


    /**
     * 付款标识回写
     *
     * @param objs 发票集合
     */
    private void writeBackInvoicePayInfo(DynamicObject[] objs) {
        int attempt = 0;
        boolean retry = false;

        // With no invoice id, payables can reach invoices only through source entries, so the EAS
        // trace runs once, before and outside the retry loop.
        if (invoiceIdSet.isEmpty()) {
            log.info("EAS关联生成应付 start");
            writeBackByEAS();
            log.info("EAS关联生成应付 end");
        }

        do {
            // An empty array, including an empty reload, ends the write-back.
            if (objs.length == 0) {
                return;
            }

            retry = false;

            List<Long> errorIds = new ArrayList<>();
            List<DynamicObject> successObjs = new ArrayList<>();

            // 添加休眠时间，避免快速重试
            if (attempt > 0) {
                try {
                    Thread.sleep(500); // 休眠500毫秒
                } catch (InterruptedException e) {
                    log.info("休眠05秒error：" + e.getMessage());
                }
            }
            attempt++;

            // If the request gave nothing to match, retry stays false and the loop ends after this
            // pass.
            if (hasDataToProcess()) {
                log.info("PurInvoiceSaveOperation#writeBackInvoicePayInfo#invoiceIdSet: " + invoiceIdSet);
                log.info("PurInvoiceSaveOperation#writeBackInvoicePayInfo#apBillNoDataMap: " + apBillNoDataMap.keySet());
                log.info("PurInvoiceSaveOperation#writeBackInvoicePayInfo#orderIdSet: " + orderIdSet);


                processEntries(objs, errorIds, successObjs);

                if (!successObjs.isEmpty()) {
                    // Only invoices matched to a payload are stored.
                    SRMStoreDataTraceHelper.saveStoreData(successObjs.toArray(new DynamicObject[0]));
                }

                if (!errorIds.isEmpty()) {
                    log.info("All entrypaybillno are empty. Retrying to fetch updated objs...");
                    // Invoices whose entries all lacked a pay number are reloaded by id, so pay
                    // numbers stored after the first load, such as by writeBackByEAS, can match on
                    // the next pass.
                    objs = fetchObjsFromDatabase(errorIds);
                    if (objs.length == 0) {
                        retry = false;
                    } else {
                        retry = true;
                    }
                }
            }

        } while (retry && attempt < 3); // 最大重试3次
        if (retry) {
            log.warn("Exceeded maximum retry attempts for writeBackInvoicePayInfo.");
        }
    }

    private boolean hasDataToProcess() {
        return invoiceIdSet.size() > 0 || orderIdSet.size() > 0 || apBillNoDataMap.size() > 0;
    }

    private void processEntries(DynamicObject[] objs, List<Long> errorIds, List<DynamicObject> successObjs) {
        for (DynamicObject obj : objs) {
            // A payload keyed by the invoice id takes precedence; entry pay numbers are consulted
            // only when there is none.
            Map<String, Object> data = dataMap.get(String.valueOf(obj.getPkValue()));
            if (data == null) {
                DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entryentity1");
                boolean allEntriesEmpty = true; // 标志变量，用于判断是否所有 entrypaybillno 都为空

                // 遍历所有 entrypaybillno
                for (DynamicObject entry : entryCol) {
                    String entryPayBillNo = entry.getString("entrypaybillno");
                    // Each entry whose pay number has a payload in apBillNoDataMap applies that
                    // payload to the whole invoice.
                    if (StringUtils.isNotBlank(entryPayBillNo)) {
                        allEntriesEmpty = false;
                        data = apBillNoDataMap.get(entryPayBillNo);
                        if (data != null) {
                            handleApBillNo(obj, data);
                            successObjs.add(obj);
                        }
                    }
                }
                // Only invoices with no pay number on any entry are retried; one whose pay numbers
                // match no payload is neither stored nor retried.
                if (allEntriesEmpty) {
                    errorIds.add(obj.getLong("id"));
                }
            } else {
                handleApBillNo(obj, data);
                successObjs.add(obj);
            }
        }
    }

    private DynamicObject[] fetchObjsFromDatabase(List<Long> errorIds) {
        log.info("Fetching updated objs from database...");
        try {
            // On a query failure, the empty array returned here ends the caller's retry loop.
            return BusinessDataServiceHelper.load(getEntityKey(), getSelectFields(), new QFilter[]{new QFilter("id", "in", errorIds)});
        } catch (Exception e) {
            log.error("数据库查询失败: " + e.getMessage());
            return new DynamicObject[0];
        }
    }

    // A payable's amount from the message; a missing or JSON null amount counts as zero.
    private static BigDecimal amountOrZero(Object amount) {
        // Example: "12.50" gives 12.50 and null gives 0; non-numeric text makes the BigDecimal
        // constructor throw NumberFormatException.
        return new BigDecimal(amount == null || JSONNull.getInstance().equals(amount) ? "0" : amount.toString());
    }

    private void handleApBillNo(DynamicObject invoiceBill, Map<String, Object> data) {
        // Type delete undoes an earlier write-back; any other type, or none, overwrites the
        // payable fields from the payload.
        if ("delete".equals(data.get("type"))) { // 删除应付单时，回写付款标识
            Object epayableno = data.get("number");
            Object amount = data.get("amount");
            // A missing or null amount leaves the invoice amount unchanged.
            BigDecimal epayableamt = amountOrZero(amount);
            String payableno = invoiceBill.get(PAYABLENO).toString();
            BigDecimal payableamt = invoiceBill.getBigDecimal(PAYABLEAMT);
            // The stored list is split on commas; from the second piece on, only bracketed pieces
            // are kept, with the brackets stripped. Example: "x,[AP1],[AP2]" with number AP1 gives
            // [AP1, AP2], AP1 is then removed, and "AP2" is stored.
            String[] payableNos = payableno.split(",");
            List<String> nolist = new ArrayList<>();
            for (int j = 1; j < payableNos.length; j++) {
                if (payableNos[j].contains("[")) {
                    nolist.add(payableNos[j].replace("[", "").replace("]", ""));
                }
            }
            // Removes the first equal element, and does nothing if the number is not in the list.
            nolist.remove(epayableno);
            invoiceBill.set("ispay", "2");
            invoiceBill.set(PAYABLENO, String.join(",", nolist));
            // Example: a stored total of 300 and a deleted payable of 100 leave 200.
            invoiceBill.set(PAYABLEAMT, payableamt.subtract(epayableamt));
            DynamicObjectCollection entryCol = invoiceBill.getDynamicObjectCollection("entryentity1");
            // Only entries that carry the deleted payable's number are reset: pay number cleared,
            // isentrypay 2, pay type empty.
            for (DynamicObject entry : entryCol) {
                if (epayableno.equals(entry.getString("entrypaybillno"))) {
                    entry.set("entrypaybillno", null);
                    entry.set("isentrypay", "2");
                    entry.set("entrypaytype", "");
                }
            }
        } else { // 回写应付单号和应付金额
            // Number and amount are taken from the payload, and cfmnote is cleared.
            invoiceBill.set(PAYABLENO, data.get("payableno"));
            invoiceBill.set(PAYABLEAMT, CommonUtil.getBigDecimalPro(data.get("payableamt")));//增加转换
            invoiceBill.set(CFMNOTE, "");
        }
    }

    /**
     * EAS数据处理
     */
    protected void writeBackByEAS() {
        // Reads the request data again, apart from the maps initDataMap filled, and indexes each
        // payable number by its source entry ids, amount and source type.
        List<Object> list = JSONArray.fromObject(param.get("data"));
        Map<String, Object> apBillNo_srcIdMap = new HashMap<>();//EAS应付单---与源单分录关系

        Map<String, BigDecimal> apBillNo_amountMap = new HashMap<>(); //EAS应付单--与付款金额关系
        Map<String, Object> apBillNo_typeMap = new HashMap<>(1024); //EAS应付单--与源单类型关系
        // Source entry ids from all payables together, used as the lookup key for both trace
        // queries; it can hold duplicates.
        List<String> srcEntryIdList = new ArrayList<>(); //发票的源头ID集合
        list.forEach(object -> {
            Map<String, Object> entity = JSONObject.fromObject(object);
            // A missing number turns into the text "null" through String.valueOf.
            String apBillNo = String.valueOf(entity.get("number"));//EAS应付单
            Object amount = entity.get("amount");//付款总金额
            Object srctype = entity.get("srctype");//源单类型
            if (null != entity.get("entryentity1")) {//分录
                List<Object> entryList = JSONArray.fromObject(entity.get("entryentity1"));
                List<String> entryIDList = new ArrayList<>();
                for (Object entry : entryList) {
                    Map<String, Object> entryMap = JSONObject.fromObject(entry);
                    Object poEntryId = entryMap.get("srcentryid1");
                    if (null != poEntryId) {
                        srcEntryIdList.add(String.valueOf(poEntryId));
                        entryIDList.add(String.valueOf(poEntryId));//存放源单分录id
                    }
                }
                apBillNo_srcIdMap.put(apBillNo, entryIDList);
                // Only payables that carry entryentity1 are recorded. A repeated number overwrites
                // the earlier one.
                apBillNo_amountMap.put(apBillNo, amountOrZero(amount));
                apBillNo_typeMap.put(apBillNo, srctype);
            }
        });

        // Both lookups fill this with invoice entry id → payable-side source entry id; the loop
        // below rewrites the values to payable numbers.
        Map<String, String> entryId_srcEntryMap = new HashMap<>();//发票分录ID--源单分录ID
        List<DynamicObject> allDynList = new ArrayList<>();//待保存的发票


        log.info("应付---收货处理");
        // Both lookups add to the same map and invoice list. The receipt lookup runs first, and
        // the stock lookup can overwrite an entry mapping from it and replaces its copy of an
        // invoice both find, so each invoice is updated and saved once.
        writeBackByReceipt(srcEntryIdList, entryId_srcEntryMap,  allDynList);


        log.info("应付---入库处理");
        writeBackByInstock(srcEntryIdList, entryId_srcEntryMap,  allDynList);

        DynamicObjectCollection entryCol;
        DynamicObject entry = null;
        Set<String> availableInvoiceEntryIds = new HashSet<>(entryId_srcEntryMap.size());
        // Each value, a source entry id, is replaced by the number of a payable whose source list
        // holds it. Example: E1 → S9 with AP1 listing S9 becomes E1 → AP1. Replacing an existing
        // key's value is not a structural change, so the iteration stays valid. Later payables are
        // then compared with the new value, so when several list the same entry, the first met in
        // HashMap order is kept.
        for (Map.Entry<String, String> entryId : entryId_srcEntryMap.entrySet()) {
            for (Map.Entry<String, Object> apBillNoEntry : apBillNo_srcIdMap.entrySet()) {
                List<String> srcEntryList = (List<String>) apBillNoEntry.getValue();
                if (srcEntryList.contains(entryId.getValue())) {
                    entryId_srcEntryMap.put(entryId.getKey(), apBillNoEntry.getKey());
                    availableInvoiceEntryIds.add(entryId.getKey());
                }
            }
        }
        log.info("PurInvoiceSaveOperation#writeBackByEAS#availableInvoiceEntryIds" + availableInvoiceEntryIds);
        log.info("PurInvoiceSaveOperation#writeBackByEAS#entryId_srcEntryMapbefore" + entryId_srcEntryMap);
        // Unmatched invoice entries are dropped only when at least one entry matched; if none
        // matched, the map keeps source entry ids as values.
        if (!availableInvoiceEntryIds.isEmpty()) {
            entryId_srcEntryMap.entrySet().removeIf(mapEntry -> !availableInvoiceEntryIds.contains(mapEntry.getKey()));
        }
        log.info("PurInvoiceSaveOperation#writeBackByEAS#entryId_srcEntryMapafter" + entryId_srcEntryMap);
        // 回写单据赋值
        String srcApBillNo = null;
        BigDecimal amount = null;
        Object srctype = null;
        BigDecimal payableamt = null;
        boolean issuccess = false;

        //EAS自动回写配置
        boolean enableWriteOffFlag = false;
        // Write-off mode is on when a pur_updateparamconfig row has paramkey writeoffkey and
        // paramvalue Y.
        QFilter qFilterConfig = new QFilter("paramkey", "=", "writeoffkey").and(new QFilter("paramvalue", "=", "Y"));
        if (QueryServiceHelper.exists("pur_updateparamconfig", new QFilter[]{qFilterConfig})) {
            enableWriteOffFlag = true;
        }
        for (DynamicObject dyn : allDynList) {
            entryCol = dyn.getDynamicObjectCollection("entryentity1");
            // The base amount is read once per invoice, and each payable found on its entries adds to it.
            payableamt = dyn.getBigDecimal("payableamt");
            issuccess = false;
            for (int i = 0; i < entryCol.size(); i++) {// 遍历发票分录
                entry = entryCol.get(i);
                srcApBillNo = entryId_srcEntryMap.get(entry.getString("id"));
                if (null != srcApBillNo) {
                    srctype = apBillNo_typeMap.get(srcApBillNo);
                    // The pay number is written only in write-off mode with an EAS configuration,
                    // or when the payable's srctype is "1"; the paid flags below are set either
                    // way.
                    if (enableWriteOffFlag && ApiConfigUtil.hasEASConfig()) {//开启自动回写，并且有EAS配置
                        entry.set("entrypaybillno", entryId_srcEntryMap.get(entry.getString("id")));//应付单
                    } else if (null != srctype && srctype.equals("1")) {//未开启自动回写关联
                        entry.set("entrypaybillno", entryId_srcEntryMap.get(entry.getString("id")));//应付单
                    }
                    entry.set("isentrypay", "1");
                    entry.set("entrypaytype", "1");
                    // Each payable's amount is applied once across all invoices, by the first
                    // mapped entry met. Example: base 50 plus AP1's 100 gives 150; a second entry
                    // mapped to AP1 adds nothing and records no id.
                    if (null != apBillNo_amountMap.get(srcApBillNo)) {
                        amount = apBillNo_amountMap.remove(srcApBillNo);//取出金额后删除，避免重复累加
                        payableamt = payableamt.add(amount);
                        dyn.set("payableamt", payableamt);
                        issuccess = true;
                        num_invoiceId.put(srcApBillNo, dyn.getString("id"));//应付单号与发票ID的对应关系
                    }
                }
            }
            if (issuccess) {
                // Only invoices that received at least one amount get cfmstatus B.
                dyn.set("cfmstatus", "B");//状态改为认证成功
            }
        }
        // 保存处理结果
        if (allDynList.size() > 0) {
            // Every traced invoice is stored, including ones that received no amount.
            SRMStoreDataTraceHelper.saveStoreData(allDynList.toArray(new DynamicObject[0]));
        }
    }


    /**
     * 按入库处理
     */
    protected void writeBackByInstock(List<String> srcEntryIdList, Map<String, String> entryId_srcEntryMap, List<DynamicObject> allDynList) {
        DynamicObject entry;
        DynamicObjectCollection entryCol;
        String selectors = "id,billno,org,payableno,payableamt,cfmstatus,cfmnote,ispay,entryentity1.id,entryentity1.entrypaybillno,entryentity1.entrypaytype,entryentity1.isentrypay,entryentity1.srcentryid1";
        Set<String> srctype = new HashSet<>();
        // 采购入库单查询
        QFilter prodfilter = new QFilter("materialentry.srcentryid", "in", srcEntryIdList);
        DynamicObject[] prodArray = BusinessDataServiceHelper.load("pur_instock", "id,number,materialentry.srcentryid,materialentry.id", new QFilter[]{prodfilter});
        Set<String> srcBillEntryIds = new HashSet<>();
        Map<String, String> receipt_srcId = new HashMap<>();
        for (DynamicObject dyna : prodArray) {
            entryCol = dyna.getDynamicObjectCollection("materialentry");
            // 遍历入库单分录
            for (int i = 0; i < entryCol.size(); i++) {
                entry = entryCol.get(i);
                srcBillEntryIds.add(entry.getString("id"));//入库单分录ID
                receipt_srcId.put(entry.getString("id"), entry.getString("srcentryid"));//入库单ID--》收货单ID
            }
        }
        //采购退料单查询
        prodfilter = new QFilter("materialentry.srcentryid", "in", srcEntryIdList);
        // Returns are collected the same way, into the same set and map.
        prodArray = BusinessDataServiceHelper.load("pur_return", "id,number,materialentry.srcentryid,materialentry.id", new QFilter[]{prodfilter});
        for (DynamicObject dyna : prodArray) {
            entryCol = dyna.getDynamicObjectCollection("materialentry");
            // 遍历退料单分录
            for (int i = 0; i < entryCol.size(); i++) {
                entry = entryCol.get(i);
                srcBillEntryIds.add(entry.getString("id")); //退料单分录ID
                receipt_srcId.put(entry.getString("id"), entry.getString("srcentryid"));//退料单ID--》收货单ID
            }
        }

        srctype.clear();
        srctype.add("pur_instock");
        srctype.add("scp_instock");
        srctype.add("pur_return");
        srctype.add("scp_return");
        // 按入库单、退料单分录查询发票
        prodfilter = new QFilter("entryentity1.srcentryid1", "in", srcBillEntryIds);
        prodfilter = prodfilter.and(new QFilter("entryentity1.srcbilltype1", "in", srctype));
        prodArray = BusinessDataServiceHelper.load("pur_invoice", selectors, new QFilter[]{prodfilter});
        for (DynamicObject dyn : prodArray) {
            entryCol = dyn.getDynamicObjectCollection("entryentity1");
            // 遍历发票分录
            for (int i = 0; i < entryCol.size(); i++) {
                entry = entryCol.get(i);
                if (srcBillEntryIds.contains(entry.getString("srcentryid1"))) {  // 发票分录来源于入库单或退料单分录
                    entryId_srcEntryMap.put(entry.getString("id"), receipt_srcId.get(entry.getString("srcentryid1"))); // 发票分录ID,收货单分录ID
                }
            }
            // A copy already collected, such as one from the receipt lookup, is replaced by this
            // one, so the list holds one object per invoice id.
            allDynList.removeIf(added -> added.getPkValue().equals(dyn.getPkValue()));
            allDynList.add(dyn);
        }
    }

    /**
     * 按收货处理
     */
    protected void writeBackByReceipt(List<String> srcEntryIdList, Map<String, String> entryId_srcEntryMap, List<DynamicObject> allDynList) {
        DynamicObject entry = null;
        DynamicObjectCollection entryCol = null;
        String selectors = "id,billno,org,payableno,payableamt,cfmnote,ispay,cfmstatus,entryentity1.id,entryentity1.poentryid1,entryentity1.entrypaybillno,entryentity1.isentrypay";
        // Receipt-sourced invoices match directly: an entry's poentryid1 must equal a payable
        // source entry id, and that id becomes the map value.
        QFilter prodfilter = new QFilter("entryentity1.poentryid1", "in", srcEntryIdList);
        Set<String> srctype = new HashSet<>();
        srctype.add("pur_receipt");
        srctype.add("scp_receipt");
        prodfilter = prodfilter.and(new QFilter("entryentity1.srcbilltype1", "in", srctype));
        DynamicObject[] prodArray = BusinessDataServiceHelper.load("pur_invoice", selectors, new QFilter[]{prodfilter});
        for (DynamicObject dyn : prodArray) {
            entryCol = dyn.getDynamicObjectCollection("entryentity1");
            // 遍历发票分录
            for (int i = 0; i < entryCol.size(); i++) {
                entry = entryCol.get(i);
                if (srcEntryIdList.contains(entry.getString("poentryid1")) ) {
                    entryId_srcEntryMap.put(entry.getString("id"), entry.getString("poentryid1")); // 发票分录ID,收货单分录ID
                }
            }
            // Added without a duplicate check; this lookup runs first on an empty list, and
            // writeBackByInstock replaces any invoice it loads again.
            allDynList.add(dyn);
        }
    }
}
