/*
 * Creates purchase receipt bills and handles their follow-up work through hooks inherited from
 * BillCoreHelper. Before saving, it fills missing header and entry values: replenish type,
 * currency, source bill type and id, and settlement supplier. It then sets the purchase type from
 * the order and copies prices from matched order lines before recalculating the bill. After
 * saving, it splits the batch into returns and non-returns. Non-returns write received quantities
 * back to sales-out bills or, failing that, to purchase orders, while returns are pushed to return
 * bills. A message is then sent for each bill, and the select-field overrides add this entity's
 * extra fields to queries.
 */
package kd.scm.common.eip.helper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillPushAssistUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.MessageSendUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.SaloutUtil;
import kd.scm.common.util.WriteBackUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.common.util.check.CheckRelationUtil;
import kd.scm.common.util.check.CheckWriteDataEntity;

import org.apache.commons.lang.StringUtils;

/**
 * Every override except getEntityKey calls the BillCoreHelper version, either before or after its
 * own work.
 */
public class PurReceiptHelper extends BillCoreHelper {

    private static Log log = LogFactory.getLog(PurReceiptHelper.class);
    
    /**
     * Entity name returned by getEntityKey, also passed as the source entity key to check
     * relations and write data.
     */
    private static String ENTITY_KEY = "pur_receipt";

    protected String getEntityKey() {
        return ENTITY_KEY;
    }

    @Override
    protected void afterAddEntityTransaction(List<DynamicObject> dynamicObjects,
            Map<String, Map<String, Object>> headDataMap,
            Map<String, Map<String, Object>> entryDataMap) {
        // Only delegates; this class adds nothing to the transaction hook.
        super.afterAddEntityTransaction(dynamicObjects, headDataMap, entryDataMap);

    }

    @Override
    protected DynamicObject setHeadSpecialProperties(DynamicObject obj) {
        // biztype must be set, since toString is called on it. The value is compared as a string:
        // "112" gives replenishtype "1", and every other value gives "3". The base method runs
        // afterwards and sees the type already set.
        if (StringUtils.equals("112", obj.get("biztype").toString())) {
            obj.set("replenishtype", "1");
        } else {
            obj.set("replenishtype", "3");
        }
        return super.setHeadSpecialProperties(obj);
    }

    @Override
    protected DynamicObject setHeadDefaultProperties(DynamicObject obj) {
        // The base defaults are applied first, so cfmstatus set here overrides any value the base
        // gave it.
        obj = super.setHeadDefaultProperties(obj);
        obj.set("cfmstatus", ConfirmStatusEnum.CONFIRM.getVal());
        return obj;
    }

    @Override
    protected void beforeAddEntity(List<DynamicObject> dynamicObjects,
            Map<String, Map<String, Object>> headDataMap,
            Map<String, Map<String, Object>> entryDataMap) {
        super.beforeAddEntity(dynamicObjects, headDataMap, entryDataMap);

        for (DynamicObject dynamicObject : dynamicObjects) {
            // The bill number is lower-cased below and used as the key into headDataMap.
            String billno = dynamicObject.getString(getBillNumber());
            // 补货类型
            if (null == dynamicObject.get("replenishtype")
                    || "".equals(dynamicObject.getString("replenishtype"))) {
                // Same fallback value that setHeadSpecialProperties gives non-"112" business
                // types.
                dynamicObject.set("replenishtype", "3");
            }
            Object currency = dynamicObject.get("curr");
            // A currency of "0" counts as missing. Returns take it from getPurReceiptInfo and
            // other bills from the purchase order. If no order is found, the currency stays as it
            // was.
            if (currency == null || currency.toString().equals("0")) {
                DynamicObject obj = null;
                if (dynamicObject.getBoolean("isreturn")) {
                    obj = this.getPurReceiptInfo(dynamicObject, entryDataMap);
                } else {
                    obj = this.getPurOrderInfo(dynamicObject);
                }
                if (obj != null) {
                    currency = obj.get("curr");
                    dynamicObject.set("curr", currency);
                }

            }

            // srcbilltype is set on every entry of every bill, including bills that already have a
            // primary key, because this loop runs before the skip below.
            DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entryCol) {
                entry.set("srcbilltype", dynamicObject.getDataEntityType().getName());
            }
            // 已有主键的单据不再设置源单信息
            if (dynamicObject.getPkValue() != null && ((Long) dynamicObject.getPkValue()).longValue() != 0L) {
                continue;
            }
            Object supplier = dynamicObject.get("supplier");
            for (DynamicObject entry : entryCol) {
                if (!ApiConfigUtil.hasXKScmConfig()) {
                    // headDataMap must hold the lower-cased bill number, or get returns null and
                    // the chained get throws. This only runs when there is no XK config.
                    entry.set("srcbillid", headDataMap.get(billno.toLowerCase()).get("id"));
                }
                // settlesup is copied from the header supplier only when one is set. Otherwise the
                // entry value is left alone.
                if (null != supplier) {
                    entry.set("settlesup", supplier);
                }
                entry.set("srcbilltype", dynamicObject.getDataEntityType().getName());
            }
        }

        // 根据订单设置采购类型
        OrderUtil.setPurTypeByOrder(dynamicObjects, headDataMap, entryDataMap, this.getEntryKey());

        // 根据源单更新价格信息
        this.updateBillPriceInfo(dynamicObjects, headDataMap, entryDataMap);
    }

    /**
     * A sales-out id takes precedence for the whole batch. If any entry row has a nonzero
     * saloutentryid, only the sales-out write-back runs and the order path is skipped. Quantities
     * come from entryDataMap, while objs only feeds check relations and the order path.
     */
    private void writeBackSrcBill(List<DynamicObject> objs, Map<String, Map<String, Object>> entryDataMap) {
        // 销货单
        List<Long> srcEntryIdList = new ArrayList<>();
        // 采购订单
        List<Object> poEntryIdList = new ArrayList<>();
        // Sums basicqty per sales-out entry id as a string. For example, two rows on sales-out
        // entry 501 with 3 and 2 give "501" -> 5.
        Map<String, BigDecimal> srcEntryId_qtyMap = new HashMap<>();
        // Maps a sales-out entry id to the row's srcentryid. putIfAbsent keeps the first row seen,
        // in map iteration order.
        Map<String, String> entryId_srcEntryIdMap = new HashMap<>();
        // Keyed by srcentryid and holding the whole entry data row. The first row seen wins.
        Map<String, Map<String, Object>> srcEntryId_entryMap = new HashMap<>();

        for (Map.Entry<String, Map<String, Object>> entry : entryDataMap.entrySet()) {
            // poentryid is collected for every row, but it is used only when no row in the batch
            // has a sales-out id.
            Object poEntryId = entry.getValue().get("poentryid");
            if (null != poEntryId) {
                poEntryIdList.add(poEntryId);
            }

            Object srcEntryId = entry.getValue().get("saloutentryid");
            if (null != srcEntryId) {
                String srcEntryIdStr = String.valueOf(srcEntryId);
                // Empty or zero ids are skipped. A non-numeric value throws NumberFormatException
                // from Long.valueOf.
                if (srcEntryIdStr.isEmpty() || Long.valueOf(srcEntryIdStr).equals(0L)) {
                    continue;
                }
                Object instockEntryId = entry.getValue().get("srcentryid");
                if (null != instockEntryId) {
                    String instockEntryIdStr = instockEntryId.toString();
                    entryId_srcEntryIdMap.putIfAbsent(srcEntryIdStr, instockEntryIdStr);
                    srcEntryId_entryMap.putIfAbsent(instockEntryIdStr, entry.getValue());
                }
                // 收货数量
                BigDecimal qty = CommonUtil.getBigDecimalPro(entry.getValue().get("basicqty"));
                if (null != srcEntryId_qtyMap.get(srcEntryIdStr)) {
                    srcEntryId_qtyMap.put(srcEntryIdStr, srcEntryId_qtyMap.get(srcEntryIdStr).add(qty));
                } else {
                    srcEntryId_qtyMap.put(srcEntryIdStr, qty);
                }
                // One id is added per row, so the list can repeat an id that the quantity map
                // holds only once.
                srcEntryIdList.add(Long.valueOf(srcEntryIdStr));
            }
        }

        log.info("PurReceiptHelper#writeBackSrcBill#srcEntryId_qtyMap" + srcEntryId_qtyMap);
        log.info("PurReceiptHelper#writeBackSrcBill#srcEntryIdList" + srcEntryIdList);
        log.info("PurReceiptHelper#writeBackSrcBill#entryId_srcEntryIdMap" + entryId_srcEntryIdMap);
        log.info("PurReceiptHelper#writeBackSrcBill#srcEntryId_entryMap" + srcEntryId_entryMap);

        // 反写销货单累计收货数量
        if (srcEntryIdList.size() > 0) {
            // Names the entry collection and the field that the write-back utilities receive the
            // summed quantities for.
            Map<String, List<String>> proListMap = new HashMap<>(1);
            ArrayList<String> proList = new ArrayList<>();
            proList.add("sumreceiptbaseqty");
            proListMap.put("materialentry", proList);
            // Both calls get the same id list and quantity map. The first passes "audit", and the
            // skip-audit variant passes "scp_order".
            WriteBackUtil.writeBackBill("scp_saloutstock", proListMap, srcEntryIdList, srcEntryId_qtyMap, "audit");
            WriteBackUtil.skipAuditWriteBackBill("scp_saloutstock", proListMap, srcEntryIdList, srcEntryId_qtyMap, "scp_order");
            // 根据源单销货单更新实体源单分录id
            SaloutUtil.updateSrcEntryIdBySaloutEntryId(srcEntryIdList, entryId_srcEntryIdMap);
            // 创建对账关联
            CheckRelationUtil.createCheckRelation(objs, srcEntryId_entryMap, this.getEntityKey(), this.getEntryKey());
        }
        // 反写订单收货数量
        else if(poEntryIdList.size() > 0) {
            // Runs only when no row in the batch carried a usable sales-out id.
            this.writeBackOrderByReceipt(objs, poEntryIdList);
        } 
    }

    
    /**
     * Reads the saved bill entries rather than entryDataMap, so primary keys are available. Each
     * receipt row's poentryid is matched to an order line, and its basicqty is summed per order
     * entry id before the order write-back.
     */
    private void writeBackOrderByReceipt(List<DynamicObject> objs,List<Object> poEntryIdList) {

        List<Long> srcEntryIdList = new ArrayList<>();
        // 采购订单分录累计收货数量
        Map<String, BigDecimal> srcEntryId_qtyMap = new HashMap<>();
        // Collects every row that has a poentryid, whether or not an order line matches. It is
        // handed on at the end even if nothing was written back to the order.
        CheckWriteDataEntity writeData = new CheckWriteDataEntity();
        DynamicObjectCollection srcBillObjects = OrderUtil.querySrcBillInfo(poEntryIdList);
        // Order lines are keyed by their "poentryid" field, in string form, to match
        // String.valueOf on the receipt row below.
        Map<String, DynamicObject> poEntryId_orderEntryMap = DynamicObjectUtil.colsToMap(srcBillObjects, "poentryid");
        for (DynamicObject obj : objs) {
            DynamicObjectCollection entrys = obj.getDynamicObjectCollection(this.getEntryKey());
            for (DynamicObject entry : entrys) {
                Object srcPoEntryId = entry.get("poentryid");
                if (null == srcPoEntryId) {
                    continue;
                }
                String srcEntryIdStr = String.valueOf(srcPoEntryId);
                if (srcEntryIdStr.isEmpty()) {
                    continue;
                }
                // 收货数量
                BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("basicqty"));
                // Keyed by the order-side id and the receipt entry key. Entry and bill must
                // already have primary keys, which holds after saving.
                writeData.setWriteData(srcEntryIdStr, entry.getPkValue().toString(), qty);
                writeData.setEntryIdBillIdMap(entry.getPkValue().toString(), obj.getPkValue().toString());
                // Both entity keys are the same on every row. They are set inside the loop, so
                // they stay unset when no row qualifies.
                writeData.setSrcEntityKey(this.getEntityKey());
                writeData.setTarEntityKey("pur_saloutstock");
                DynamicObject poBillEntry = poEntryId_orderEntryMap.get(srcEntryIdStr);
                String poEntryId = null;
                if (poBillEntry != null) {
                    // The id to write back is the order line's "entryId" field. For example, two
                    // receipt rows on one order line with 4 and 6 sum to 10 under that entryId.
                    poEntryId = poBillEntry.getString("entryId");
                    if (null != srcEntryId_qtyMap.get(poEntryId)) {
                        srcEntryId_qtyMap.put(poEntryId, srcEntryId_qtyMap.get(poEntryId).add(qty));
                    } else {
                        srcEntryId_qtyMap.put(poEntryId, qty);
                    }
                    // entryId must be numeric for Long.valueOf.
                    srcEntryIdList.add(Long.valueOf(poEntryId));
                }
            }
        }
        // The order is written back only when at least one receipt row matched an order line.
        if (!srcEntryIdList.isEmpty()) {
            Map<String, List<String>> proListMap = new HashMap<>(1);
            ArrayList<String> proList = new ArrayList<>();
            proList.add("sumreceiptbaseqty");
            proListMap.put("materialentry", proList);
            // 反写订单累计收货数量
            WriteBackUtil.writeBackBillForPurOrder("pur_order", proListMap, srcEntryIdList, srcEntryId_qtyMap, "audit");
        }
        // Runs even when no order line matched, using whatever writeData collected.
        SaloutUtil.updateReciptQtyOrInstockQty(writeData, "sumreceiptbaseqty", "audit");
    }

    /**
     * 获取采购订单相关信息
     */
    private DynamicObject getPurOrderInfo(DynamicObject dynamicObject) {
        // The first non-null pobillno across entries is used. If none exists, the filter compares
        // billno with null.
        String poBillNo = null;
        DynamicObjectCollection entryRows = dynamicObject.getDynamicObjectCollection("materialentry");
        for (DynamicObject row : entryRows) {
            poBillNo = row.getString("pobillno");
            if (poBillNo != null) {
                break;
            }
        }

        // queryOne can return null. The caller checks for that and leaves the currency unchanged.
        // Only curr is read from the result.
        return QueryServiceHelper.queryOne("pur_order", "billno, curr", new QFilter[] { new QFilter("billno", "=", poBillNo) });
    }

    /**
     * 获取退货对应的采购订单信息
     */
    private DynamicObject getPurReceiptInfo(DynamicObject dynamicObject, Map<String, Map<String, Object>> entryDataMap) {
        // Only the first entry of this bill is read. entryDataMap covers every bill in the batch,
        // keyed by the lower-cased bill number and "_" and the seq.
        Object sourceBillId = null;
        // With no entry key or an empty map, sourceBillId stays null and the query still runs with
        // a null filter value.
        if (null != this.getEntryKey() && entryDataMap.size() > 0) {
            boolean found = false;
            // The trailing "_" keeps bill "ab1" from matching rows of "ab10": "ab10_1" does not
            // start with "ab1_".
            String billKey = dynamicObject.getString(getBillNumber()).toLowerCase() + "_";
            for (Map.Entry<String, Map<String, Object>> entry : entryDataMap.entrySet()) {
                // Stops at the first matching key in the map's iteration order, which need not be
                // the lowest seq.
                if (found) {
                    break;
                }
                if (!entry.getKey().startsWith(billKey)) {
                    continue;
                }
                sourceBillId = entry.getValue().get("pobillid");
                found = true;
            }
        }

        // Looks up an order whose entry pobillid equals the returned row's pobillid, and reads its
        // currency.
        return QueryServiceHelper.queryOne("pur_order", "curr", new QFilter[] { new QFilter("materialentry.pobillid", "=", sourceBillId) });
    }

    @Override
    protected String getSelectfields(Set<String> keySet) {
        StringBuilder selectFields = new StringBuilder();
        // Extra fields are appended comma-separated to the base list. Names prefixed
        // "materialentry." are entry fields.
        selectFields.append(super.getSelectfields(keySet));
        selectFields.append(',').append("taxtype");
        selectFields.append(',').append("replenishtype");
        selectFields.append(',').append("sumtax");
        selectFields.append(',').append("sumtaxamount");
        selectFields.append(',').append("sumamount");
        selectFields.append(',').append("materialentry.srcbilltype");
        selectFields.append(',').append("materialentry.dctamount");
        selectFields.append(',').append("materialentry.dctrate");
        return selectFields.toString();
    }

    @Override
    protected String getEntrySelectfields(Set<String> keySet, String entryKey) {
        StringBuilder selectFields = new StringBuilder();
        selectFields.append(super.getEntrySelectfields(keySet, entryKey));
        // Appends "purtype.id", the id of the purchase type reference.
        selectFields.append(',').append("purtype").append('.').append("id");
        selectFields.append(',').append("srcbilltype");
        return selectFields.toString();
    }

    @Override
    protected void afterAddEntity(List<DynamicObject> dynamicObjects,
                                  Map<String, Map<String, Object>> headDataMap,
                                  Map<String, Map<String, Object>> entryDataMap) {
        // The base hook runs before this class's write-backs and messages.
        super.afterAddEntity(dynamicObjects, headDataMap, entryDataMap);
        log.info("###purReceipt afterAddEntity");
        List<DynamicObject> returnObjs = new ArrayList<>();
        List<DynamicObject> notReturnObjs = new ArrayList<>();
        // Split on isreturn, because returns and non-returns use different write-back paths.
        for (DynamicObject dynamicObject:dynamicObjects) {
            if(dynamicObject.getBoolean("isreturn")) {
                returnObjs.add(dynamicObject);
            } else {
                notReturnObjs.add(dynamicObject);
            }
        }
        // entryDataMap is passed whole, including rows of return bills, while the list holds only
        // the non-returns.
        if(notReturnObjs.size() > 0) {
            log.info("###purReceipt afterAddEntity writeBackSrcBill");
            writeBackSrcBill(notReturnObjs, entryDataMap);
        }
        log.info("###purReceipt returnObjs size:" + returnObjs.size());
        if(returnObjs.size() > 0) {
           writeByReturnObjs(returnObjs);
        }

        // extraMap is shared across bills, and each bill sets the keys it sends. A normal receipt
        // drops the entityName a return set, so it is sent under its own entity.
        Map<String, String> extraMap = new HashMap<>();
        // Same organisation scope for every bill's message.
        extraMap.put("orgScopeType", "rcvorgscope");
        StringBuilder content = new StringBuilder();
        // Maps a bill id, as a string, to the set of related sales-out bill numbers.
        Map<String, Set<String>> inStockOfSal = MessageSendUtil.getAllSalOutStockBill(dynamicObjects);
        for (DynamicObject dynamicObject:dynamicObjects) {
            // The builder is reused across bills, so it is cleared before each one.
            content.setLength(0);
            Set<String> salOutBillNos = inStockOfSal.get(dynamicObject.getString("id"));
            // Every bill id must have an entry in inStockOfSal. A missing one throws a
            // NullPointerException here.
            Iterator<String> stringIterator = salOutBillNos.iterator();
            StringBuilder salBillNo = new StringBuilder();
            while (stringIterator.hasNext()){
                // Each number is followed by "、". The subSequence below drops the last one, so {A,
                // B} gives "A、B、" and then "A、B".
                salBillNo.append(stringIterator.next()).append('、');
            }
            if(dynamicObject.getBoolean("isreturn")){
                // Return bills set title, entityName, tplScene and content before sending.
                extraMap.put("title", ResManager.loadKDString("退货已经生效请查询。", "PurReceiptHelper_0", "scm-common", new Object[0]));
                extraMap.put("entityName", new LocaleString(ResManager.loadKDString("收货退货", "PurReceiptHelper_1", "scm-common", new Object[0])).getLocaleValue());
                extraMap.put("tplScene",  "purreceiptreturnquery");
                content.append(ResManager.loadKDString("已经生成，请登录系统进行下一步处理。", "PurReceiptHelper_2", "scm-common", new Object[0]));
                // An empty set formats the placeholder with an empty string.
                if (salBillNo.length()>0){
                    extraMap.put("content",content.append(MessageFormat.format(ResManager.loadKDString("关联发货单：{0}", "PurReceiptHelper_3", "scm-common", new Object[0]), salBillNo.subSequence(0,salBillNo.length() - 1))).toString());
                }else {
                    extraMap.put("content",content.append(MessageFormat.format(ResManager.loadKDString("关联发货单：{0}", "PurReceiptHelper_3", "scm-common", new Object[0]), "")).toString());
                }
                MessageSendUtil.send(dynamicObject, extraMap);
            } else {
                // entityName is removed so a normal receipt does not carry the value a return set
                // earlier.
                extraMap.remove("entityName");
                extraMap.put("title", ResManager.loadKDString("已经生效请查询。","PurReceiptHelper_4",  "scm-common", new Object[0]));
                extraMap.put("tplScene",  "purreceiptquery");
                content.append(ResManager.loadKDString("已经生效，请登录系统进行收货查询。","PurReceiptHelper_5",  "scm-common", new Object[0]));
                if (salBillNo.length()>0){
                    extraMap.put("content",content.append(MessageFormat.format(ResManager.loadKDString("本次处理的发货单如下：{0}",  "PurReceiptHelper_6","scm-common", new Object[0]), salBillNo.subSequence(0,salBillNo.length() - 1))).toString());
                }else {
                    extraMap.put("content",content.append(MessageFormat.format(ResManager.loadKDString("本次处理的发货单如下：{0}",  "PurReceiptHelper_6","scm-common", new Object[0]), "")).toString());
                }
                MessageSendUtil.send(dynamicObject, extraMap);
            }
        }
    }

    private void writeByReturnObjs(List<DynamicObject> returnObjs) {
        // Only bills returned by getUnPushBillObjs are processed, so bills it filters out get no
        // push or write-back here.
        List<DynamicObject> newReturnObjs = DynamicObjectUtil.getUnPushBillObjs(returnObjs, "scp_receipt", getEntryKey());
        log.info("###purReceiptHelper noTarObjs size:" + newReturnObjs.size());
        if(newReturnObjs.size() > 0) {
            List<DynamicObject> returnNotAddObjs = new ArrayList<>();
            List<DynamicObject> returnAddObjs = new ArrayList<>();
            for (DynamicObject dyn : newReturnObjs) {
                // Replenish type "1" goes to one group and every other value to the other. Each
                // group gets its own push, order write-back and check relation.
                if("1".equals(dyn.getString("replenishtype"))){
                    returnAddObjs.add(dyn);
                } else {
                    returnNotAddObjs.add(dyn);
                }
            }
            if(returnNotAddObjs.size() > 0) {
                // 下推退货单
                List<DynamicObject> tarDataList = BillPushAssistUtil.pushToTargetAuditBill(returnNotAddObjs, "scp_receipt", "materialentry", "scp_salreturn");
                ArrayList<String> proList = new ArrayList<>();
                proList.add("sumrecretqty");
                // 订单累计退货数量反写
                OrderUtil.writeBackOrderReturnInfo(returnNotAddObjs, proList, this.getEntryKey(), "audit");
                // 创建对账关联
                CheckRelationUtil.createCheckRelation(returnNotAddObjs, tarDataList, this.getEntityKey());
            }
            if(returnAddObjs.size() > 0) {
                // 下推退货单
                List<DynamicObject> tarDataList =
                        BillPushAssistUtil.pushToTargetAuditBill(returnAddObjs, "scp_receipt", "materialentry", "scp_salreturn");
                ArrayList<String> proList = new ArrayList<>();
                proList.add("sumrecretqty");

                // 订单累计退货数量反写
                OrderUtil.writeBackOrderReturnInfo(returnAddObjs, proList, this.getEntryKey(), "audit");
                // 创建对账关联
                CheckRelationUtil.createCheckRelation(returnAddObjs, tarDataList, this.getEntityKey());
            }

        }
    }

    /**
     * 更新单据价格信息
     */
    private void updateBillPriceInfo(List<DynamicObject> objs, Map<String, Map<String, Object>> headDataMap,
                                     Map<String, Map<String, Object>> entryDataMap){
        // An empty batch returns before any query is made.
        if (objs.isEmpty()) {
            return;
        }
        // 需要更新源单关联信息
        List<Object> poEntryIdList = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : entryDataMap.entrySet()) {
            Object taxAmount = entry.getValue().get("taxamount");
            // Rows with a nonzero taxamount keep their own prices. A missing, blank or zero amount
            // is taken from the order. compareTo ignores scale, so "0.00" counts as zero. A
            // non-numeric amount throws NumberFormatException.
            if(null != taxAmount && taxAmount.toString().trim().length() > 0) {
                BigDecimal taxAmountValue = new BigDecimal(String.valueOf(taxAmount));
                if(BigDecimal.ZERO.compareTo(taxAmountValue) != 0) {
                    continue;
                }
            }
            Object poEntryId = entry.getValue().get("poentryid");
            if (null != poEntryId) {
                poEntryIdList.add(poEntryId);
            }
        }
        // Only ids from rows that were kept are queried, so the map below holds order lines for
        // those ids alone.
        DynamicObjectCollection cols = OrderUtil.querySrcBillInfo(poEntryIdList);
        // key：订单分录id；value：订单行
        Map<String, DynamicObject > poEntryId_orderEntryMap = new HashMap<>();
        for(DynamicObject col:cols) {
            String poentryId = col.getString("poentryid");
            // Query rows without an order entry id cannot be matched and are dropped.
            if(null == poentryId || poentryId.isEmpty()) {
                continue;
            }
            poEntryId_orderEntryMap.put(poentryId, col);
        }

        // One calculator is shared by all bills in the batch.
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();

        for(DynamicObject obj:objs) {
            boolean isUpdate = false;
            DynamicObjectCollection receiptCols = obj.getDynamicObjectCollection(this.getEntryKey());
            String taxType = TaxTypeEnum.TAXSEXPRICE_INTAX.getVal();
            for(DynamicObject col:receiptCols) {
                String poentryId = col.getString("poentryid");
                DynamicObject orderEntry = poEntryId_orderEntryMap.get(poentryId);
                if(null == orderEntry) {
                    continue;
                }
                isUpdate = true;
                // If matched lines have different tax types, the last matched line decides the
                // header tax type.
                taxType = orderEntry.getString("taxtype");
                col.set("price", orderEntry.get("price"));
                col.set("taxprice", orderEntry.get("taxprice"));
                col.set("dctrate", orderEntry.get("dctrate"));
                col.set("taxrate", orderEntry.get("taxrate"));
            }
            // Only bills with at least one matched line are recalculated. The header tax type is
            // set first, so the recalculation uses it.
            if(isUpdate){
                obj.set("taxtype", taxType);
                iCalDynamic.reCalBill(obj, this.getEntryKey());
            }
        }
    }
}
