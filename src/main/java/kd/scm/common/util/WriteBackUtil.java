/*
 * Writes accumulated quantities back onto the materialentry rows of upstream bills such as
 * pur_order and scp_saloutstock when a downstream bill is audited or deleted, and records or
 * reverses partial rejections. The write-back entry points take target entry ids and a map from
 * entry id string to quantity. They load the matching bills through ORMUtil, add or subtract that
 * quantity on each requested field, and convert each field to its unit or base-unit counterpart
 * with CommonUtil.getDesQtyConv. They then save through SRMStoreDataTraceHelper and refresh
 * confirm status for order and sales-out keys. The skip variants first map downstream rows to
 * source rows through the BOTP tracker and sum quantities per source entry before calling
 * writeBackBillForPurOrder.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * Stateless holder of static helpers; the logger is the only shared field, and no call depends on
 * an earlier one.
 */
public final class WriteBackUtil {

    private static Log log = LogFactory.getLog(WriteBackUtil.class);

    /**
     * Key in proListMap for header fields; these are only appended to the select list and never
     * add query conditions, unlike the materialentry and "2" keys.
     */
    private static final String HEAD = "head";

    /**
     * 改销售出库回写
     *
     * @param entityKey      表key
     * @param entryIdList    改后entryid
     * @param srcEntryId_qtyMap
     * @param operation
     */
    public static void writeBackSaloutBill(String entityKey, List<Long> entryIdList,
                                           Map<String, BigDecimal> srcEntryId_qtyMap, String operation) {

        // The entry collection itself is selected so that the loop below can walk and update each
        // entry.
        String selectFields = "id,billno,billstatus,materialentry,materialentry.qty,materialentry.sumreceiptqty";
        // params maps a field path to one operator-to-operand map handed to ORMUtil.load, so a
        // second put on the same field path replaces the first.
        Map<String, Map<String, Object>> params = new HashMap<>();
        // An empty entryIdList does nothing at all: no load, no save, no log.
        if (!entryIdList.isEmpty()) {
            Map<String, Object> entryParam = new HashMap<>();
            entryParam.put("in", entryIdList);
            params.put("materialentry.id", entryParam);
            Map<String, Object> statusParam = new HashMap<>();
            // The load is limited to entries whose entrystatus equals A.
            statusParam.put("=", "A");
            params.put("materialentry.entrystatus", statusParam);
            // On audit the query also carries the expression
            // materialentry.qty>materialentry.sumreceiptqty under the of operator, keyed on
            // materialentry.qty.
            if ("audit".equals(operation)) {
                Map<String, Object> qtyParam = new HashMap<>();
                qtyParam.put("of", "materialentry.qty>materialentry.sumreceiptqty");
                params.put("materialentry.qty", qtyParam);
            }
            DynamicObject[] col = ORMUtil.load(entityKey, selectFields, params);

            // The entry loop checks every entry against entryIdList, so entries that are loaded
            // but not listed keep their values.
            for (DynamicObject bill : col) {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : entrys) {
                    Long entryId = (Long) entry.getPkValue();
                    if (!entryIdList.contains(entryId)) {
                        continue;
                    }
                    // The quantity is looked up by the decimal string of the entry id, so entry
                    // 1001 reads key "1001"; a map keyed by numbers would not match.
                    BigDecimal receiveQty = CommonUtil.getBigDecimalPro(srcEntryId_qtyMap.get(String.valueOf(entryId)));
                    BigDecimal sumReceiveQty = CommonUtil.getBigDecimalPro(entry.get("sumreceiptqty"));
                    // A zero or negative quantity leaves the entry untouched, whatever the
                    // operation.
                    if (receiveQty.compareTo(BigDecimal.ZERO) > 0) {
                        // Example: sumreceiptqty 4 with a quantity of 3 becomes 7. Unlike
                        // writeBackProVal, there is no cap at qty here.
                        if ("audit".equals(operation)) {
                            //审核时，回写累计入库数量 在当前基础上+
                            entry.set("sumreceiptqty", receiveQty.add(sumReceiveQty));
                        } else if ("delete".equals(operation)) {
                            // Delete subtracts with a floor at zero, as writeBackProVal does. A
                            // receipt of 3 minus 5 stores 0.
                            entry.set("sumreceiptqty", sumReceiveQty.subtract(receiveQty).max(BigDecimal.ZERO));
                        } else {
                            //其他操作时，回写累计入库数量 在当前基础上+
                            entry.set("sumreceiptqty", receiveQty.add(sumReceiveQty));
                        }
                    }
                }
            }
            // Every loaded bill is saved, including bills whose entries were all skipped.
            if (col.length > 0) {
                SRMStoreDataTraceHelper.saveStoreData(col);
            }
        }
    }

    /**
     * 改销售出库和收货回写
     *
     * @param entityKey      表key
     * @param proListMap        需要回写的字段
     * @param entryIdList    改后entryid
     * @param srcEntryId_qtyMap
     * @param operation
     */
    public static void writeBackBill(String entityKey, Map<String, List<String>> proListMap, List<Long> entryIdList,
                               Map<String, BigDecimal> srcEntryId_qtyMap, String operation) {
        // The select list is built up by assembleSelectFieldsAndParams and the appends below, then
        // passed to ORMUtil.load as one comma-separated string.
        StringBuilder selectFields = new StringBuilder();
        Map<String, Map<String, Object>> params = new HashMap<>();
        // Logging happens before the empty check, so an empty list is logged here and again in the
        // else branch.
        log.info("entryIdList" + entryIdList);
        // With no entry ids, the method only logs; nothing is loaded or saved.
        if (!entryIdList.isEmpty()) {
            Map<String, Object> entryParam = new HashMap<String, Object>(1);
            entryParam.put("in", entryIdList);
            params.put("materialentry.id", entryParam);

            // Appends id,billno,billstatus and the requested header and entry fields. On audit it
            // adds a qty>field condition per entry field, all under the key materialentry.qty, so
            // with several fields only the last one listed is kept.
            assembleSelectFieldsAndParams(proListMap, selectFields, params, operation);
            log.info("###WriteBackUtil params:" + params);
            if (!params.isEmpty()) {
                // Material, unit and base unit are loaded so that setBaseQty has what
                // getDesQtyConv needs for each entry.
                selectFields.append(",").append("materialentry.material");
                selectFields.append(",").append("materialentry.unit");
                selectFields.append(",").append("materialentry.basicunit");

                // proListMap must contain a materialentry list. It is read again here, separately
                // from the assemble step, to choose the counterpart fields to load.
                List<String> proList = proListMap.get("materialentry");
                // Each written field brings in its counterpart so setBaseQty can overwrite it. For
                // example, writing sumreceiptqty also loads sumreceiptbaseqty; fields outside the
                // four pairs add nothing.
                for (String pro : proList) {
                    if ("sumreceiptbaseqty".equals(pro)) {
                        selectFields.append(",").append("materialentry.sumreceiptqty");
                    } else if ("suminstockbaseqty".equals(pro)) {
                        selectFields.append(",").append("materialentry.suminstockqty");
                    } else if ("sumreceiptqty".equals(pro)) {
                        selectFields.append(",").append("materialentry.sumreceiptbaseqty");
                    } else if ("suminstockqty".equals(pro)) {
                        selectFields.append(",").append("materialentry.suminstockbaseqty");
                    }
                }
                
                DynamicObject[] dynamicObjectSave = ORMUtil.load(entityKey, selectFields.toString(), params);
                // pkList holds the id of every loaded bill and is used after the save to refresh
                // confirm status.
                List<Object> pkList = new ArrayList<>(dynamicObjectSave.length);
                for (DynamicObject bill : dynamicObjectSave) {
                    pkList.add(bill.getPkValue());
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
                    for (DynamicObject entry : entrys) {
                        // Material and units are read before the id check, so they are fetched
                        // even for entries that are then skipped.
                        DynamicObject materialObj = entry.getDynamicObject("material");
                        DynamicObject unitObj = entry.getDynamicObject("unit");
                        DynamicObject basicUnitObj = entry.getDynamicObject("basicunit");
                        
                        Long entryId = (Long) entry.getPkValue();
                        // Only listed entries are written or converted; other entries of the same
                        // bill stay unchanged.
                        if (!entryIdList.contains(entryId)) {
                            continue;
                        }
                        //回写发货通知单（销售出库）
                        if(entityKey.equals("pur_saloutstock") || entityKey.equals("scp_saloutstock")){
                            writeBackSalProVal(entry, proListMap, entryId, srcEntryId_qtyMap, operation);
                        } else {
                            writeBackProVal(entry, proListMap, entryId, srcEntryId_qtyMap, operation);
                        }
                        // The counterpart is recomputed from the value just written rather than
                        // incremented, so the unit and base figures stay in step even after a cap
                        // or a zero floor.
                        for (String pro : proList) {
                            setBaseQty(pro, entry, materialObj, unitObj, basicUnitObj);
                        }
                    }
                }

                // The save comes first, and the confirm status refresh runs only for order or
                // sales-out keys and only when at least one bill loaded.
                if (dynamicObjectSave.length > 0) {
                    SRMStoreDataTraceHelper.saveStoreData(dynamicObjectSave);

                    //订单上的标识 确认状态
                    if(entityKey.equals("pur_order") || entityKey.equals("scp_order")){
                        log.info("###WriteBackUtil order updateOrderCfmStatusByPks:" + CommonUtil.objs2str(pkList.toArray()));
                        OrderUtil.updateOrderCfmStatusByPks(pkList.toArray(), entityKey);
                    } else if(entityKey.equals("pur_saloutstock") || entityKey.equals("scp_saloutstock")){
                        log.info("###WriteBackUtil saloutStock updateCfmStatusByPks:" + CommonUtil.objs2str(pkList.toArray()));
                        SaloutUtil.updateCfmStatusByPks(pkList.toArray(), entityKey);
                    }
                }
            }
        } else {
            log.info("entryIdList" + entryIdList);
            log.info("srcEntryId_qtyMap" + srcEntryId_qtyMap);
        }
    }
    
    /**
     * Sets the counterpart of the written field. A base quantity is converted to the entry unit,
     * and a unit quantity to the base unit. Fields outside these four pairs are ignored.
     */
    private static void setBaseQty(String pro, DynamicObject entry, DynamicObject materialObj, DynamicObject unitObj, DynamicObject basicUnitObj) {
        // Each branch converts in one direction only. A base field is converted from basicunit to
        // unit, and a unit field from unit to basicunit, always using the value already on the
        // entry.
        if ("sumreceiptbaseqty".equals(pro)) {
            BigDecimal sumreceiptbaseqty = entry.getBigDecimal(pro);
            BigDecimal sumreceiptqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, sumreceiptbaseqty, unitObj);
            entry.set("sumreceiptqty", sumreceiptqty);
        } else if ("sumreceiptqty".equals(pro)) {
            BigDecimal sumreceiptqty = entry.getBigDecimal(pro);
            BigDecimal sumreceiptbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumreceiptqty, basicUnitObj);
            entry.set("sumreceiptbaseqty", sumreceiptbaseqty);
        } else if ("suminstockbaseqty".equals(pro)) {
            BigDecimal suminstockbaseqty = entry.getBigDecimal(pro);
            BigDecimal suminstockqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, suminstockbaseqty, unitObj);
            entry.set("suminstockqty", suminstockqty);
        } else if ("suminstockqty".equals(pro)) {
            BigDecimal suminstockqty = entry.getBigDecimal(pro);
            BigDecimal suminstockbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, suminstockqty, basicUnitObj);
            entry.set("suminstockbaseqty", suminstockbaseqty);
        }
    }

    /**
     * 回写采购订单数据
     *
     * @param entityKey      表key
     * @param proListMap        需要回写的字段
     * @param entryIdList    改后entryid
     * @param srcEntryId_qtyMap
     * @param operation
     */
    public static void writeBackBillForPurOrder(String entityKey, Map<String, List<String>> proListMap, List<Long> entryIdList,
                                         Map<String, BigDecimal> srcEntryId_qtyMap, String operation) {
        StringBuilder selectFields = new StringBuilder();
        Map<String, Map<String, Object>> params = new HashMap<>();
        // srcEntryId_qtyMap is dereferenced here before the empty check, so it must not be null
        // even when entryIdList is empty.
        log.info("writeBackBillForPurOrder:entryIdList&srcEntryId_qtyMap=" + entryIdList + "&" + srcEntryId_qtyMap.toString());
        if (!entryIdList.isEmpty()) {
            Map<String, Object> entryParam = new HashMap<String, Object>(1);
            entryParam.put("in", entryIdList);
            params.put("materialentry.id", entryParam);

            // This differs from writeBackBill in the audit conditions only. Receipt and in-stock
            // fields are bounded by qty + sumrefundqty + sumrejqty, sumaccepttaxamount is bounded
            // by taxamount, and every other field by qty.
            assembleSelectFieldsAndParamsForPurOrder(proListMap, selectFields, params, operation);
            log.info("###WriteBackUtil params:" + params);
            if (!params.isEmpty()) {
                // poFlag controls whether extra quantity fields are loaded and whether the
                // unit/base conversion runs below; for other keys only the raw write-back happens.
                boolean poFlag = "pur_order".equals(entityKey) || "scp_order".equals(entityKey);
                if (poFlag) {
                    // The base and return fields are loaded for order keys so the conversions
                    // below can read and overwrite them, whichever fields the caller listed.
                    selectFields.append(",").append("materialentry.sumreceiptbaseqty,materialentry.suminstockbaseqty,"
                            + "materialentry.sumrecretbaseqty,materialentry.suminstockretbaseqty");
                    // poentryid and linetype are loaded here, but nothing in this method reads
                    // them.
                    selectFields.append(",").append("materialentry.material,materialentry.unit,materialentry.basicunit,materialentry.poentryid,materialentry.linetype");

                    // Only the receipt and in-stock base fields need an extra unit field here,
                    // because the other unit counterparts come from the fixed list above or from
                    // the caller's own fields.
                    List<String> proList = proListMap.get("materialentry");
                    for (String pro : proList) {
                        if ("sumreceiptbaseqty".equals(pro)) {
                            selectFields.append(",").append("materialentry.sumreceiptqty");
                        } else if ("suminstockbaseqty".equals(pro)) {
                            selectFields.append(",").append("materialentry.suminstockqty");
                        }
                    }
                }

                DynamicObject[] dynamicObjectSave = ORMUtil.load(entityKey, selectFields.toString(), params);
                List<Object> pkList = new ArrayList<>(dynamicObjectSave.length);
                for (DynamicObject bill : dynamicObjectSave) {
                    pkList.add(bill.getPkValue());
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
                    for (DynamicObject entry : entrys) {
                        DynamicObject materialObj = entry.getDynamicObject("material");
                        DynamicObject unitObj = entry.getDynamicObject("unit");
                        DynamicObject basicUnitObj = entry.getDynamicObject("basicunit");
                        
                        Long entryId = (Long) entry.getPkValue();
                        // The write-back is gated on entryIdList, but the conversion block below
                        // is not: for order keys every loaded entry is reconverted from its
                        // current value.
                        if (entryIdList.contains(entryId)) {
                            writeBackProVal(entry, proListMap, entryId, srcEntryId_qtyMap, operation);
                        }

                        // This handles eight fields in four pairs. Base fields convert from
                        // basicunit to unit and unit fields from unit to basicunit, so writing
                        // sumrecretqty = 5 recomputes sumrecretbaseqty from 5.
                        if (poFlag) {
                            List<String> proList = proListMap.get("materialentry");
                            for(String pro : proList) {
                                if ("sumreceiptbaseqty".equals(pro)) {
                                    BigDecimal sumreceiptbaseqty = entry.getBigDecimal(pro);
                                    BigDecimal sumreceiptqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, sumreceiptbaseqty, unitObj);
                                    entry.set("sumreceiptqty", sumreceiptqty);
                                } else if ("sumreceiptqty".equals(pro)) {
                                    BigDecimal sumreceiptqty = entry.getBigDecimal(pro);
                                    BigDecimal sumreceiptbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumreceiptqty, basicUnitObj);
                                    entry.set("sumreceiptbaseqty", sumreceiptbaseqty);
                                } else if ("suminstockbaseqty".equals(pro)) {
                                    BigDecimal suminstockbaseqty = entry.getBigDecimal(pro);
                                    BigDecimal suminstockqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, suminstockbaseqty, unitObj);
                                    entry.set("suminstockqty", suminstockqty);
                                } else if ("suminstockqty".equals(pro)) {
                                    BigDecimal suminstockqty = entry.getBigDecimal(pro);
                                    BigDecimal suminstockbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, suminstockqty, basicUnitObj);
                                    entry.set("suminstockbaseqty", suminstockbaseqty);
                                } else if ("sumrecretbaseqty".equals(pro)) {
                                    BigDecimal sumrecretbaseqty = entry.getBigDecimal(pro);
                                    BigDecimal sumrecretqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, sumrecretbaseqty, unitObj);
                                    entry.set("sumrecretqty", sumrecretqty);
                                } else if ("sumrecretqty".equals(pro)) {
                                    BigDecimal sumrecretqty = entry.getBigDecimal(pro);
                                    BigDecimal sumrecretbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumrecretqty, basicUnitObj);
                                    entry.set("sumrecretbaseqty", sumrecretbaseqty);
                                } else if ("suminstockretbaseqty".equals(pro)) {
                                    BigDecimal suminstockretbaseqty = entry.getBigDecimal(pro);
                                    BigDecimal suminstockretqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, suminstockretbaseqty, unitObj);
                                    entry.set("suminstockretqty", suminstockretqty);
                                } else if ("suminstockretqty".equals(pro)) {
                                    BigDecimal suminstockretqty = entry.getBigDecimal(pro);
                                    BigDecimal suminstockretbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, suminstockretqty, basicUnitObj);
                                    entry.set("suminstockretbaseqty", suminstockretbaseqty);
                                }
                            }
                        }
                    }
                }
                // This mirrors writeBackBill: save every loaded bill, then refresh order or
                // sales-out confirm status by the collected ids.
                if (dynamicObjectSave.length > 0) {
                    SRMStoreDataTraceHelper.saveStoreData(dynamicObjectSave);

                    //订单上的标识 确认状态
                    if(entityKey.equals("pur_order") || entityKey.equals("scp_order")){
                        log.info("###WriteBackUtil order updateOrderCfmStatusByPks:" + CommonUtil.objs2str(pkList.toArray()));
                        OrderUtil.updateOrderCfmStatusByPks(pkList.toArray(), entityKey);
                    } else if(entityKey.equals("pur_saloutstock") || entityKey.equals("scp_saloutstock")){
                        log.info("###WriteBackUtil saloutStock updateCfmStatusByPks:" + CommonUtil.objs2str(pkList.toArray()));
                        SaloutUtil.updateCfmStatusByPks(pkList.toArray(), entityKey);
                    }
                }
            }
        } else {
            log.info("entryIdList" + entryIdList);
            log.info("srcEntryId_qtyMap" + srcEntryId_qtyMap);
        }
    }

    /**
     * 回写采购订单的标准退货字段
     *
     * @param entityKey      表key
     * @param proListMap
     * @param entryIdList    改后entryid
     * @param srcEntryId_qtyMap
     * @param operation
     */
    public static void writeBackBillByReturnAdd(String entityKey, Map<String, List<String>> proListMap, List<Long> entryIdList,
                                         Map<String, BigDecimal> srcEntryId_qtyMap, String operation) {
        StringBuilder selectFields = new StringBuilder();
        // The audit conditions are built into oldparams, which the load below does not take, so
        // bills are selected by entry id alone and no quantity ceiling applies.
        Map<String, Map<String, Object>> oldparams = new HashMap<>();
        Map<String, Map<String, Object>> params = new HashMap<>();
        log.info("writeBackBillByReturnAdd:entryIdList&srcEntryId_qtyMap=" + entryIdList + "&" + srcEntryId_qtyMap.toString());
        if (!entryIdList.isEmpty()) {
            Map<String, Object> entryParam = new HashMap<String, Object>(1);
            entryParam.put("in", entryIdList);
            params.put("materialentry.id", entryParam);

            // This call still matters for the select list it fills, which starts with
            // id,billno,billstatus plus the requested fields.
            assembleSelectFieldsAndParamsForPurOrder(proListMap, selectFields, oldparams, operation);
            log.info("###WriteBackUtil params:" + params);
            // params already holds the entry id filter at this point, so the block runs whenever
            // entryIdList is non-empty.
            if (!params.isEmpty()) {
                boolean poFlag = "pur_order".equals(entityKey) || "scp_order".equals(entityKey);
                if (poFlag) {
                    // The refund fields are selected so that the refund total can be updated
                    // alongside a return.
                    selectFields.append(",").append("materialentry.sumreceiptbaseqty,materialentry.suminstockbaseqty,"
                            + "materialentry.sumrefundqty,materialentry.sumrefundbaseqty");
                    selectFields.append(",").append("materialentry.sumrecretbaseqty,materialentry.suminstockretbaseqty,"
                            + "materialentry.sumrefundqty,materialentry.sumrefundbaseqty");
                    selectFields.append(",").append("materialentry.material,materialentry.unit,materialentry.basicunit,materialentry.poentryid");

                    List<String> proList = proListMap.get("materialentry");
                    // For each return field, the matching forward quantity field is loaded:
                    // sumrecretqty brings sumreceiptqty and suminstockretqty brings suminstockqty.
                    for (String pro : proList) {
                        if ("sumrecretqty".equals(pro)) {
                            selectFields.append(",").append("materialentry.sumreceiptqty");
                        } else if ("suminstockretqty".equals(pro)) {
                            selectFields.append(",").append("materialentry.suminstockqty");
                        }
                    }
                }

                DynamicObject[] dynamicObjectSave = ORMUtil.load(entityKey, selectFields.toString(), params);
                List<Object> pkList = new ArrayList<>(dynamicObjectSave.length);
                for (DynamicObject bill : dynamicObjectSave) {
                    pkList.add(bill.getPkValue());
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
                    for (DynamicObject entry : entrys) {
                        Long entryId = (Long) entry.getPkValue();
                        // The listed fields are written for listed entries only, with no cap,
                        // since writeBackProVal is called with validQty false.
                        if (entryIdList.contains(entryId)) {
                            writeBackProVal(entry, proListMap, entryId, srcEntryId_qtyMap, operation);
                        }
                        // As in writeBackBillForPurOrder, the conversion below runs for every
                        // loaded entry of an order key, listed or not.
                        if (poFlag) {
                            List<String> proList = proListMap.get("materialentry");
                            DynamicObject materialObj = entry.getDynamicObject("material");
                            DynamicObject unitObj = entry.getDynamicObject("unit");
                            DynamicObject basicUnitObj = entry.getDynamicObject("basicunit");
                            for (String pro : proList) {
                                // A return also moves sumrefundqty by the same quantity. On audit,
                                // sumrefundqty 2 with a return of 3 becomes 5, and
                                // sumrefundbaseqty is then recomputed from 5.
                                if ("sumrecretqty".equals(pro)) {
                                    BigDecimal sumrecretqty = entry.getBigDecimal(pro);
                                    BigDecimal sumrecretbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumrecretqty, basicUnitObj);
                                    entry.set("sumrecretbaseqty", sumrecretbaseqty);
                                    //同时回写累计退货数量及其基本数量
                                    writeBackProVal(entry, "sumrefundqty", entryId, srcEntryId_qtyMap, operation, false);
                                    BigDecimal sumrefundqty = entry.getBigDecimal("sumrefundqty");
                                    BigDecimal sumrefundbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumrefundqty, basicUnitObj);
                                    entry.set("sumrefundbaseqty", sumrefundbaseqty);
                                } else if ("sumreceiptqty".equals(pro)) {
                                    // In this method every branch converts from unit to basicunit,
                                    // including the return fields.
                                    BigDecimal sumreceiptqty = entry.getBigDecimal(pro);
                                    BigDecimal sumreceiptbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumreceiptqty, basicUnitObj);
                                    entry.set("sumreceiptbaseqty", sumreceiptbaseqty);
                                } else if ("suminstockretqty".equals(pro)) {
                                    BigDecimal suminstockretqty = entry.getBigDecimal(pro);
                                    BigDecimal suminstockretbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, suminstockretqty, basicUnitObj);
                                    entry.set("suminstockretbaseqty", suminstockretbaseqty);
                                    //同时回写累计退货数量及其基本数量
                                    writeBackProVal(entry, "sumrefundqty", entryId, srcEntryId_qtyMap, operation, false);
                                    BigDecimal sumrefundqty = entry.getBigDecimal("sumrefundqty");
                                    BigDecimal sumrefundbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumrefundqty, basicUnitObj);
                                    entry.set("sumrefundbaseqty", sumrefundbaseqty);
                                } else if ("suminstockqty".equals(pro)) {
                                    BigDecimal suminstockqty = entry.getBigDecimal(pro);
                                    BigDecimal suminstockbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, suminstockqty, basicUnitObj);
                                    entry.set("suminstockbaseqty", suminstockbaseqty);
                                }
                            }
                        }
                    }
                }
                if (dynamicObjectSave.length > 0) {
                    SRMStoreDataTraceHelper.saveStoreData(dynamicObjectSave);

                    //订单上的标识 确认状态
                    if(entityKey.equals("pur_order") || entityKey.equals("scp_order")){
                        log.info("###WriteBackUtil order updateOrderCfmStatusByPks:" + CommonUtil.objs2str(pkList.toArray()));
                        OrderUtil.updateOrderCfmStatusByPks(pkList.toArray(), entityKey);
                    } else if(entityKey.equals("pur_saloutstock") || entityKey.equals("scp_saloutstock")){
                        log.info("###WriteBackUtil saloutStock updateCfmStatusByPks:" + CommonUtil.objs2str(pkList.toArray()));
                        SaloutUtil.updateCfmStatusByPks(pkList.toArray(), entityKey);
                    }
                }
            }
        } else {
            log.info("entryIdList" + entryIdList);
            log.info("srcEntryId_qtyMap" + srcEntryId_qtyMap);
        }
    }

    /**
     * Applies the same per-entry quantity to every field listed under materialentry, with no cap
     * at qty.
     */
    private static void writeBackProVal(DynamicObject entry, Map<String, List<String>> proListMap, long entryId,
                                        Map<String, BigDecimal> srcEntryId_qtyMap, String operation) {
        List<String> proList = proListMap.get("materialentry");
        for (String pro : proList) {
            writeBackProVal(entry, pro, entryId, srcEntryId_qtyMap, operation, false);
        }
    }

    /**
     * Same as the previous method, but it passes validQty true, so on audit each field is capped
     * at the entry qty.
     */
    private static void writeBackSalProVal(DynamicObject entry, Map<String, List<String>> proListMap, long entryId,
                                        Map<String, BigDecimal> srcEntryId_qtyMap, String operation) {
        List<String> proList = proListMap.get("materialentry");
        for (String pro : proList) {
            writeBackProVal(entry, pro, entryId, srcEntryId_qtyMap, operation, true);
        }
    }

    /**
     * This is the core arithmetic, and every field on an entry gets the same quantity. A
     * non-positive quantity changes nothing. On audit the result is current plus quantity, capped
     * at qty when validQty is set and the entry has qty. On delete the result is current minus
     * quantity, floored at zero. Any other operation changes nothing.
     */
    private static void writeBackProVal(DynamicObject entry, String pro, long entryId,
                                        Map<String, BigDecimal> srcEntryId_qtyMap, String operation, Boolean validQty) {
        BigDecimal proValue = CommonUtil.getBigDecimalPro(srcEntryId_qtyMap.get(String.valueOf(entryId)));
        // A field missing from the entry or holding null is read through getBigDecimalPro, the
        // same helper used for the quantity.
        BigDecimal currentValue = CommonUtil.getBigDecimalPro(entry.get(pro));
        log.info("pro&entryId&proValue&wirtBackQtyPro&operation:" + pro + ";" + entryId + ";" + proValue + ";" + currentValue + ";" + operation);
        if (proValue.compareTo(BigDecimal.ZERO) > 0) {
            // Switching on a null operation String throws NullPointerException. That only happens
            // when the quantity is positive, because the check above comes first.
            switch (operation) {
                case "audit":
                    // 审核时，回写字段 在当前基础上+
                    BigDecimal add = proValue.add(currentValue);
                    // Cap example: current 8, quantity 5 and qty 10 give 13, which is above 10, so
                    // 10 is stored. With current 3 the result is 8, which is stored as is.
                    if (validQty && entry.containsProperty("qty")) {
                        BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("qty"));
                        if (add.compareTo(qty) > 0) {
                            entry.set(pro, qty);
                        } else {
                            entry.set(pro, add);
                        }
                    } else {
                        entry.set(pro, add);
                    }
                    break;
                case "delete":
                    // A field that is already zero or negative is left as it is. Otherwise,
                    // current 3 minus quantity 5 stores 0, and current 7 minus 5 stores 2.
                    if (currentValue.compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal subtract = currentValue.subtract(proValue);
                        if (subtract.compareTo(BigDecimal.ZERO) <= 0) {
                            entry.set(pro, BigDecimal.ZERO);
                        } else {
                            entry.set(pro, subtract);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Maps downstream entries to their source entries through
     * BFTrackerServiceHelper.loadSourceRowIds and sums quantities per source entry. It keeps only
     * source entries found in pur_order and writes them back to targetKey with operation audit.
     */
    public static void skipAuditWriteBackBill(String originalKey, Map<String, List<String>> proListMap, List<Long> srcEntryIdList,
                                       Map<String, BigDecimal> srcEntryId_qtyMap, String targetKey) {
        // An empty list returns before any tracker or database call.
        if (srcEntryIdList.size() == 0)
            return;

        // Each BFRow pairs a downstream row (getId) with its source row (getSId); one downstream
        // entry can yield several rows.
        List<BFRow> bfRowList = BFTrackerServiceHelper.loadSourceRowIds(originalKey, "materialentry",
                srcEntryIdList.toArray(new Long[0]));
        ArrayList<Long> srcEntryIds = new ArrayList<>();
        ArrayList<Long> srcOrderEntryIds = new ArrayList<>();
        Map<String, BigDecimal> srcOrderEntryId_qtyMap = new HashMap<>(bfRowList.size());

        for (BFRow bfRow : bfRowList) {
            BFRowId bfRowId = bfRow.getSId();
            srcEntryIds.add(bfRowId.getEntryId());
        }

        // The existence check always queries pur_order, whatever targetKey is, so only source
        // entries found in pur_order are passed on.
        DataSet dataSet = QueryServiceHelper.queryDataSet("skipAuditWriteBackBill", "pur_order", "materialentry.id entryid",
                new QFilter[] {new QFilter("materialentry.id", QCP.in, srcEntryIds)}, "id");
        // The DataSet is closed in finally so it is released even if reading a row throws.
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                srcOrderEntryIds.add(row.getLong("entryid"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        // The quantity is taken from the downstream row id and accumulated under the source row
        // id. Two downstream rows of 3 and 4 that trace to source entry 55 give key "55" the value
        // 7.
        for (BFRow bfRow : bfRowList) {
            BFRowId bfRowId = bfRow.getSId();
            Long entryId = bfRowId.getEntryId();
            BigDecimal entryQty = srcEntryId_qtyMap.get(String.valueOf(bfRow.getId().getEntryId()));
            if (entryQty == null) {
                entryQty = srcOrderEntryId_qtyMap.get(String.valueOf(bfRow.getId().getEntryId()));
            }

            // Defaulting to zero keeps every map value non-null, so the add in the next step never
            // sees null.
            if (entryQty == null) {
                entryQty = BigDecimal.ZERO;
            }

            String entryIdStr = String.valueOf(entryId);
            if (srcOrderEntryId_qtyMap.containsKey(entryIdStr)) {
                srcOrderEntryId_qtyMap.put(entryIdStr, srcOrderEntryId_qtyMap.get(entryIdStr).add(entryQty));
            } else {
                srcOrderEntryId_qtyMap.put(entryIdStr, entryQty);
            }
        }

        // The map may hold source ids that the pur_order query did not return; the write-back only
        // touches the ids in srcOrderEntryIds.
        if (srcOrderEntryIds.size() > 0) {
            writeBackBillForPurOrder(targetKey, proListMap, srcOrderEntryIds, srcOrderEntryId_qtyMap, "audit");
        }
    }

    /**
     * 直接下推收货单回写
     * @deprecated
     *
     * @param originalKey
     * @param targetKey
     * @param currBillIds
     */
    @Deprecated
    public static void saveWriteBackBill(String originalKey, String targetKey, ArrayList<Object> currBillIds) {
    }

    /**
     * 跳过反审核回写方法
     *
     * @param originalKey
     * @param proListMap
     * @param srcEntryIdList
     * @param srcEntryId_qtyMap
     * @param targetKey
     */
    public static void skipUnAuditWriteBackBill(String originalKey, Map<String, List<String>> proListMap,
        List<Long> srcEntryIdList, Map<String, BigDecimal> srcEntryId_qtyMap, String targetKey) {
        // This is the unaudit counterpart, and it differs in two ways. Source entries are passed
        // on without the pur_order existence check, and the operation is delete, so each summed
        // total is subtracted and floored at zero.
        if (srcEntryIdList.size() == 0)
            return;

        List<BFRow> bfRowList = BFTrackerServiceHelper.loadSourceRowIds(originalKey, "materialentry",
                srcEntryIdList.toArray(new Long[0]));
        ArrayList<Long> orderEntryIds = new ArrayList<>();
        Map<String, BigDecimal> srcOrderEntryId_qtyMap = new HashMap<>(bfRowList.size());

        for (BFRow bfRow : bfRowList) {
            BFRowId bfRowId = bfRow.getSId();
            Long entryId = bfRowId.getEntryId();
            // A source entry reached by several downstream rows is added once per row, so
            // orderEntryIds can hold duplicates while the map holds one summed value.
            orderEntryIds.add(entryId);
            BigDecimal entryQty = srcEntryId_qtyMap.get(String.valueOf(bfRow.getId().getEntryId()));
            if (entryQty == null) {
                // A downstream row with no quantity contributes zero, and zero never reduces the
                // field.
                entryQty = BigDecimal.ZERO;
            }
            String entryIdStr = String.valueOf(entryId);
            if (srcOrderEntryId_qtyMap.containsKey(entryIdStr)) {
                srcOrderEntryId_qtyMap.put(entryIdStr, srcOrderEntryId_qtyMap.get(entryIdStr).add(entryQty));
            } else {
                srcOrderEntryId_qtyMap.put(entryIdStr, entryQty);
            }
        }

        if (orderEntryIds.size() > 0) {
            writeBackBillForPurOrder(targetKey, proListMap, orderEntryIds, srcOrderEntryId_qtyMap, "delete");
        }
    }

    /**
     * Starts the select list with id,billno,billstatus and skips null or empty lists. Header
     * fields are appended bare. For the "2" and materialentry keys, it appends the entry key, then
     * each field prefixed by it, and adds the audit conditions.
     */
    private static void assembleSelectFieldsAndParams(Map<String, List<String>> proListMap, StringBuilder selectFields,
                                                      Map<String, Map<String, Object>> params, String operation) {
        selectFields.append("id,billno,billstatus");
        for (Map.Entry<String, List<String>> entry : proListMap.entrySet()) {
            List<String> proList = entry.getValue();
            String entryKey = entry.getKey();
            if (null != proList && proList.size() > 0) {
                switch(entryKey) {
                    case HEAD:
                        assemblePro(proList, selectFields);
                        break;
                    case "2" :
                    case "materialentry" :
                        // The entry key itself is selected so the entry collection loads, not just
                        // individual fields.
                        selectFields.append(',').append(entryKey);
                        assembleEntryPro(entryKey, proList, selectFields);
                        assembleParams(entryKey, proList, operation, params);
                        break;
                }
            }
        }
    }

    /**
     * Identical in structure to assembleSelectFieldsAndParams; only the condition builder differs.
     */
    private static void assembleSelectFieldsAndParamsForPurOrder(Map<String, List<String>> proListMap, StringBuilder selectFields,
                                                                 Map<String, Map<String, Object>> params, String operation) {
        selectFields.append("id,billno,billstatus");
        for (Map.Entry<String, List<String>> entry : proListMap.entrySet()) {
            List<String> proList = entry.getValue();
            String entryKey = entry.getKey();
            if (null != proList && proList.size() > 0) {
                switch(entryKey) {
                    case HEAD:
                        assemblePro(proList, selectFields);
                        break;
                    case "2" :
                    case "materialentry" :
                        selectFields.append(',').append(entryKey);
                        assembleEntryPro(entryKey, proList, selectFields);
                        assembleParamsForPurOrder(entryKey, proList, operation, params);
                        break;
                }
            }
        }
    }

    /**
     * Builds audit-only conditions; other operations add none. All qty-bounded fields share the
     * key entryKey.qty, so with several such fields the last in list order is kept.
     * sumaccepttaxamount uses the taxamount key and can be kept alongside one of them.
     */
    private static void assembleParamsForPurOrder(String entryKey, List<String> proList, String operation, Map<String, Map<String, Object>> params) {
        for (String pro : proList) {
            if (null != pro && !pro.isEmpty()) {
                if ("audit".equals(operation)) {
                    Map<String, Object> qtyParam = new HashMap<>();
                    if ("sumreceiptbaseqty".equals(pro) || "suminstockbaseqty".equals(pro)
                            || "suminstockqty".equals(pro) || "sumreceiptqty".equals(pro)) {
                        // 收货/入库数量上限为 数量 + 累计退货数量 + 累计拒收数量
                        StringBuilder recQtySql = new StringBuilder();
                        // Example for sumreceiptqty: materialentry.sumreceiptqty <  (
                        // materialentry.qty + materialentry.sumrefundqty + materialentry.sumrejqty
                        // ). With qty 10, refund 2 and rejection 1, an entry at 12 passes and one
                        // at 13 does not.
                        recQtySql.append(entryKey).append('.').append(pro).append(" < ");
                        recQtySql.append(" ( ").append(entryKey).append('.').append("qty")
                                .append(" + ").append(entryKey).append('.').append("sumrefundqty");
                        recQtySql.append(" + ").append(entryKey).append('.').append("sumrejqty").append(" ) ");
                        qtyParam.put("of", recQtySql.toString());
                        params.put(entryKey + ".qty", qtyParam);
                    } else if ("sumaccepttaxamount".equals(pro)) {
                        // Example: materialentry.taxamount>materialentry.sumaccepttaxamount,
                        // stored under materialentry.taxamount.
                        qtyParam.put("of", entryKey + '.' + "taxamount" +'>' + entryKey + '.' + pro);
                        params.put(entryKey + '.' + "taxamount", qtyParam);
                    } else {
                        qtyParam.put("of", entryKey + '.' + "qty" +'>' + entryKey + '.' + pro);
                        params.put(entryKey + '.' + "qty", qtyParam);
                    }
                }
            }
        }
    }

    /**
     * Header names are appended as given; assembleEntryPro, by contrast, skips null and empty
     * names.
     */
    private static void assemblePro(List<String> proList, StringBuilder selectFields) {
        for (String pro : proList) {
            selectFields.append(',').append(pro);
        }
    }

    /**
     * Each non-empty field becomes entryKey.field, for example materialentry.sumreceiptqty.
     */
    private static void assembleEntryPro(String entryKey, List<String> proList, StringBuilder selectFields) {
        for (String pro : proList) {
            if (null != pro && !pro.isEmpty()) {
                selectFields.append(',').append(entryKey).append('.').append(pro);
            }
        }
    }

    /**
     * Every field writes the same key, entryKey.qty. With the fields sumreceiptqty and
     * suminstockqty, only materialentry.qty>materialentry.suminstockqty remains in params.
     */
    private static void assembleParams(String entryKey, List<String>  proList, String operation, Map<String, Map<String, Object>> params) {
        for (String pro : proList) {
            if (null != pro && !pro.isEmpty()) {
                if ("audit".equals(operation)) {
                    Map<String, Object> qtyParam = new HashMap<>();
                    qtyParam.put("of", entryKey + '.' + "qty" +'>' + entryKey + '.' + pro);
                    params.put(entryKey + '.' + "qty", qtyParam);
                }
            }
        }
    }
    /**
     * Records or reverses partial rejections. On add, it raises sumrejqty on pur_order entries and
     * the rejected quantity on scp_saloutstock entries, appending a rejentryentity detail row per
     * entry. On delete, it removes detail rows for the given inbound or receipt bills, subtracts
     * their totals from both bill types with a floor at zero, and resets entry reasons.
     */
    public static void partRejWriteBack(List<Object> orderList, List<Object> saloutList, HashMap<String, HashMap<String, Object>> dealDataMap, List<String> inOrRecList,String operate)  {
        // An empty or null operate returns before any work.
        if(StringUtils.isEmpty(operate)){return ; }
        // Null lists become empty so the isEmpty checks below can run without null checks.
        if(null==orderList){orderList=new ArrayList<>();}
        if(null==saloutList){saloutList=new ArrayList<>();}
        HashMap<String, BigDecimal> orderWriteBackMap =new HashMap<>(16);
        // Totals rejected quantity per poentryid_rej. Two rows of 2 and 3 for the same order entry
        // give 5, and a missing poentryid_rej groups under the empty string. rejectqty_rej is
        // parsed from its string form, so a non-numeric value throws NumberFormatException.
        if(null!=dealDataMap && dealDataMap.size()>0) {
            for (HashMap<String, Object> rejMap : dealDataMap.values()) {
                Object poEntryIdObj = rejMap.get("poentryid_rej");
                String poEntryId = null ==poEntryIdObj? "":poEntryIdObj.toString();
                Object rejQtyObj=rejMap.get("rejectqty_rej");
                BigDecimal rejQty= null ==rejQtyObj? BigDecimal.ZERO : new BigDecimal(rejQtyObj.toString());
                if(orderWriteBackMap.containsKey(poEntryId)){
                    rejQty = rejQty.add(orderWriteBackMap.get(poEntryId));
                    orderWriteBackMap.put(poEntryId, rejQty);
                }else{
                    orderWriteBackMap.put(poEntryId, rejQty);
                }
            }
        }
        if("add".equals(operate)){
            // With no orders, the method returns before the sales-out part, so saloutList is then
            // ignored as well.
            if(orderList.isEmpty()){ return ; }
            // The ids are turned into strings because both the poentryid filter and
            // orderWriteBackMap work on string values.
            List<String> orderListStr = orderList.stream().map(String::valueOf).collect(Collectors.toList());
            String selector ="billno,number,cfmstatus,materialentry.sumrejqty,materialentry.poentryid";
            // Order entries are matched on their poentryid field, not on their own entry id.
            QFilter prodfilter= new QFilter("materialentry.poentryid",QCP.in,orderListStr);
            DynamicObject [] orderArray= BusinessDataServiceHelper.load("pur_order", selector, new QFilter[] {prodfilter});
            if (null!=orderArray) {
                for(DynamicObject order:orderArray) {
                    DynamicObjectCollection entryCol = order.getDynamicObjectCollection("materialentry");
                    if(null==entryCol || entryCol.size()==0){  continue;}
                    for(DynamicObject entry:entryCol) {
                        String pobilentryid=entry.getString("poentryid");
                        BigDecimal rejectqty=orderWriteBackMap.get(pobilentryid);
                        // A missing, zero or negative total leaves sumrejqty unchanged.
                        if(null!=rejectqty && rejectqty.compareTo(BigDecimal.ZERO)>0) {
                            entry.set("sumrejqty", entry.getBigDecimal("sumrejqty").add(rejectqty));
                        }

                    }
                }
                // All loaded orders are saved, including those with no entry changed.
                SRMStoreDataTraceHelper.saveStoreData(orderArray);
            }
            if(saloutList.isEmpty()){ return ;}
            prodfilter= new QFilter("id",QCP.in, saloutList);
            selector = "id,billno,logstatus,materialentry.rejectreason,materialentry.pobillno,materialentry.qty,materialentry.id,materialentry.poentryid,materialentry.rejectqty,materialentry.rowlogstatus,rejentryentity.entryid_rej,rejentryentity.pobillno_rej,rejentryentity.inbillno_rej,rejentryentity.materialid_rej,rejentryentity.unitid_rej,rejentryentity.rejdate_rej,rejentryentity.rejectqty_rej,rejentryentity.rejectreason_rej,rejentryentity.poentryid_rej,rejentryentity.pobillid_rej";
            DynamicObject [] prodArray= BusinessDataServiceHelper.load("scp_saloutstock", selector, new QFilter[] {prodfilter});
            if(null==prodArray || prodArray.length==0){return ;  }
            for(DynamicObject saloutOrder: prodArray) {
                // The header logstatus becomes H only when, for every entry that received
                // rejection data, the new rejectqty equals its qty. Entries without data do not
                // count either way.
                Boolean needSetLogRej=true;
                DynamicObjectCollection entryCol = saloutOrder.getDynamicObjectCollection("materialentry");
                if(null==entryCol||entryCol.size()==0){ continue; }
                DynamicObjectCollection rejEntryCol = saloutOrder.getDynamicObjectCollection("rejentryentity");
                for(DynamicObject entry:entryCol) {
                    //优先按分录id取拒收数据，取不到再按订单分录id(poentryid)取
                    String pobilentryid=entry.getString("poentryid");
                    String entryid=entry.getString("id");
                    // dealDataMap must not be null on this path, because it is dereferenced for
                    // each entry.
                    HashMap<String, Object> detailMap= null==dealDataMap.get(entryid)?dealDataMap.get(pobilentryid):dealDataMap.get(entryid) ;
                    if(null==detailMap || detailMap.size()==0) {continue;}
                    // The value is cast here, so it must already be a BigDecimal. The summing loop
                    // above, by contrast, accepted any value with a numeric string form.
                    BigDecimal rejectqty=(BigDecimal)detailMap.get("rejectqty_rej");
                    BigDecimal currentRejQty = entry.getBigDecimal("rejectqty").add(rejectqty);
                    BigDecimal saloutQty =  entry.getBigDecimal("qty");
                    // compareTo ignores scale, so 10 and 10.00 count as equal. Example: qty 10,
                    // prior rejection 4 and new rejection 6 give 10, so the entry still allows H;
                    // ending at 7 would block it for the whole bill.
                    if (currentRejQty.compareTo(saloutQty) != 0) { needSetLogRej = false; }
                    entry.set("rejectqty", currentRejQty);
                    // Each entry that receives rejection data is marked H and takes the new
                    // reason, whether or not it is fully rejected.
                    entry.set("rowlogstatus", "H");
                    entry.set("rejectreason", detailMap.get("rejectreason_rej"));

                    // One detail row is appended per processed entry, copying fields from
                    // detailMap; entryid_rej is not set on the new row.
                    DynamicObject rejDataTemp = rejEntryCol.addNew();
                    rejDataTemp.set("pobillno_rej", detailMap.get("pobillno_rej"));
                    rejDataTemp.set("inbillno_rej", detailMap.get("inbillno_rej"));
                    rejDataTemp.set("materialid_rej", detailMap.get("materialid_rej"));
                    rejDataTemp.set("rejdate_rej", detailMap.get("rejdate_rej"));
                    rejDataTemp.set("rejectqty_rej", detailMap.get("rejectqty_rej"));
                    rejDataTemp.set("rejectreason_rej", detailMap.get("rejectreason_rej"));
                    rejDataTemp.set("poentryid_rej", detailMap.get("poentryid_rej"));
                    rejDataTemp.set("pobillid_rej", detailMap.get("pobillid_rej"));
                    rejDataTemp.set("unitid_rej", detailMap.get("unitid_rej"));

                }
                if (needSetLogRej){
                    saloutOrder.set("logstatus", "H");
                }

            }
            // All loaded sales-out bills are saved together, after every bill has been processed.
            SRMStoreDataTraceHelper.saveStoreData(prodArray);

        }else if("delete".equals(operate)) {
            // Delete needs the list of inbound or receipt bill numbers whose rejection rows should
            // be removed; without it, nothing changes.
            if(null==inOrRecList || inOrRecList.isEmpty() ) { return ; }
            // Sales-out bills are chosen by matching their entry poentryid against saloutList.
            QFilter prodfilter= new QFilter("materialentry.poentryid",QCP.in,saloutList);
            String selector ="billno,logstatus,materialentry.rejectreason,materialentry.pobillno,materialentry.qty,materialentry.poentryid,materialentry.id,materialentry.rejectqty,rejentryentity.pobillno_rej,rejentryentity.pobillno_rej,rejentryentity.inbillno_rej,rejentryentity.materialid_rej,rejentryentity.unitid_rej,rejentryentity.rejdate_rej,rejentryentity.rejectqty_rej,rejentryentity.rejectreason_rej,rejentryentity.poentryid_rej,rejentryentity.pobillid_rej";
            DynamicObject [] prodArray= BusinessDataServiceHelper.load("scp_saloutstock", selector, new QFilter[] {prodfilter});
            if(null==prodArray || prodArray.length==0){return ;  }
            // writeMap holds the removed rejected quantity per poentryid. rejReasonMap holds, per
            // poentryid, the latest date and its reason among the rows that stay, under the
            // suffixes -DATE and -REASON.
            HashMap<String, BigDecimal> writeMap =new HashMap<>();
            HashMap<String, Object> rejReasonMap =new HashMap<>();
            ArrayList<String> orders = new ArrayList<>();
            BigDecimal tempRejQty=BigDecimal.ZERO;
            for(DynamicObject saloutOrder: prodArray) {
                DynamicObjectCollection entryCol = saloutOrder.getDynamicObjectCollection("materialentry");
                if(null==entryCol || entryCol.isEmpty()){  continue;}
                DynamicObjectCollection rejEntryCol = saloutOrder.getDynamicObjectCollection("rejentryentity");
                if(null==rejEntryCol || rejEntryCol.isEmpty()){  continue;}
                ArrayList<DynamicObject> removedRows=new ArrayList<DynamicObject>();
                // Rows to remove are collected during iteration and removed afterwards, so the
                // collection is not changed while it is being walked.
                for(DynamicObject entry:rejEntryCol) {
                    String pobilentryid=entry.getString("poentryid_rej");
                    String inOrRecNo=entry.getString("inbillno_rej");
                    // A row with an empty inbill number is always removed, along with rows whose
                    // number is in inOrRecList.
                    if(inOrRecNo.isEmpty() || inOrRecList.contains(inOrRecNo)) {
                        tempRejQty=BigDecimal.ZERO;//累计拒收数量
                        // Rows of 2 and 3 for the same poentryid give a removed total of 5.
                        if(writeMap.containsKey(pobilentryid)) {  tempRejQty= writeMap.get(pobilentryid);}
                        tempRejQty=tempRejQty.add(entry.getBigDecimal("rejectqty_rej"));
                        writeMap.put(pobilentryid, tempRejQty);
                        // The same poentryid can be added more than once; it only feeds the IN
                        // filter for the order load.
                        orders.add(entry.getString("poentryid_rej"));
                        removedRows.add(entry);
                    }else {
                        if(rejReasonMap.containsKey(pobilentryid + "-DATE")) {
                            Date old = (Date) rejReasonMap.get(pobilentryid + "-DATE");
                            Date cur = entry.getDate("rejdate_rej");
                            // Only a strictly later date replaces the stored one, so on equal
                            // dates the first row seen keeps its reason. A null rejdate_rej would
                            // throw here.
                            if(cur.getTime()>old.getTime()) {
                                rejReasonMap.put(pobilentryid + "-DATE", cur);
                                rejReasonMap.put(pobilentryid + "-REASON", entry.getString("rejectreason_rej"));
                            }
                        }else {
                            rejReasonMap.put(pobilentryid + "-DATE", entry.getDate("rejdate_rej"));
                            rejReasonMap.put(pobilentryid + "-REASON", entry.getString("rejectreason_rej"));
                        }

                    }

                }
                removedRows.forEach(v->rejEntryCol.remove(v));
                // writeMap is shared across all loaded bills, so each entry subtracts the running
                // total for its poentryid, not only the rows removed from its own bill.
                for(DynamicObject entry:entryCol) {
                    String pobilentryid=entry.getString("poentryid");
                    if( writeMap.containsKey(pobilentryid)) {
                        // Example: rejectqty 4 minus a removed total of 5 stores 0.
                        BigDecimal newQty = entry.getBigDecimal("rejectqty").subtract(writeMap.get(pobilentryid));
                        if (newQty.compareTo(BigDecimal.ZERO) <= 0) {
                            newQty =  BigDecimal.ZERO;
                        }
                        entry.set("rejectqty", newQty);
                        // The reason becomes an empty string when no detail rows remain. Otherwise
                        // it is the latest remaining reason for that poentryid, or null if none
                        // remain for it.
                        Object newRejReason = rejEntryCol.isEmpty() ? "" : rejReasonMap.get(pobilentryid + "-REASON");
                        entry.set("rejectreason", newRejReason);
                    }
                }
            }
            // The sales-out bills are saved before the orders are loaded, so the two saves are
            // separate calls.
            SRMStoreDataTraceHelper.saveStoreData(prodArray);


            selector ="billno,number,cfmstatus,materialentry.sumrejqty,materialentry.poentryid";
            // The orders are selected by the poentryid values of the removed rows collected above.
            prodfilter= new QFilter("materialentry.poentryid",QCP.in,orders);
            DynamicObject [] orderArray= BusinessDataServiceHelper.load("pur_order", selector, new QFilter[] {prodfilter});
            if (null==orderArray)
                return;
            for(DynamicObject order:orderArray) {
                DynamicObjectCollection entryCol = order.getDynamicObjectCollection("materialentry");
                if(null==entryCol || entryCol.size()==0){  continue;}

                for(DynamicObject entry:entryCol) {
                    String pobilentryid=entry.getString("poentryid");
                    if( writeMap.containsKey(pobilentryid)) {
                        // This uses the same floor as the sales-out entries: sumrejqty 3 minus 5
                        // stores 0.
                        BigDecimal newQty = entry.getBigDecimal("sumrejqty").subtract(writeMap.get(pobilentryid));
                        if (newQty.compareTo(BigDecimal.ZERO) <= 0) {
                            newQty =  BigDecimal.ZERO;
                        }
                        if(null!=newQty && newQty.compareTo(BigDecimal.ZERO)>=0) {
                            entry.set("sumrejqty", newQty);
                        }
                    }
                }
            }
            // All loaded orders are saved, including those with no entry changed.
            SRMStoreDataTraceHelper.saveStoreData(orderArray);
        }
    }
}
