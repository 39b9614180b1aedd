/*
 * Writes reconciliation results back to source receiving and in-stock bills and to purchase order
 * lines, and fills the match columns of a reconciliation form's summary rows. The writeBackSrcBill
 * overload that takes check objects groups check rows by source bill type, bill id and entry id
 * into PurCheckWriteBackDto totals. It then calls the map-based overload once per type; that
 * overload loads the source bills, adjusts each entry's accumulated check quantity, amount and
 * check flag, and saves them. The list-based overloads all reach the eight-argument version, which
 * also moves the linked purchase order's payable quantity and amount. fillMatchData sums detail
 * rows per group key and hands the sums to fillMatchRowData, which compares them with each summary
 * row and sets its check status. The static isPur flag is written by each fillMatchData call and
 * read by the deprecated fillMatchRowData overload, so that overload depends on which
 * fillMatchData call ran last.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.CheckStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.check.PurCheckWriteBackDto;

/**
 *
 * 批量更新对账结果的工具类
 */
public final class BatchCheckUtil {

    /**
     * Field-name stems: callers pass a suffix that is appended to them (for example "qty" +
     * suffix) to address the same field on a particular check entry.
     */
    private static final String QTY = "qty";
    private static final String TAXAMOUNT = "taxamount";
    private static final String SRCBILLTYPE = "srcbilltype";
    private static final String SRCBILLID = "srcbillid";
    private static final String SRCENTRYID = "srcentryid";

    /**
     * Records save results from the full write-back and the per-row matching trace from
     * fillMatchRowData.
     */
    private static Log log = LogFactory.getLog(BatchCheckUtil.class);

    private static DynamicObject entry;

    /**
     * Key of the summary entry entity; the fillMatchData overloads pass the same key to
     * fillMatchRowData as a literal.
     */
    private static final String CHECKSUM_ENTRY_KEY = "sumentryentity";

    /**
     * 写回
     *
     * @param entityKey       bill type
     * @param billIdList      Id集合
     * @param entryIdList     entryid集合
     * @param confirmQtyMap   被核对数量
     * @param confirmAmtMap   被核对金额
     * @param operation       操作
     * @param negativeList    需要更新应付数量数据
     */
    public static void writeBackSrcBill(String entityKey, List<Long> billIdList,
                                        List<Long> entryIdList, Map<Long, BigDecimal> confirmQtyMap,
                                        Map<Long, BigDecimal> confirmAmtMap, String operation, List<Long> negativeList) {
        // Delegates with isConvert false, so check totals accumulate and the linked order's
        // payable totals are written; bills in negativeList move the payable totals the opposite
        // way.
        writeBackSrcBill(entityKey, billIdList, entryIdList, confirmQtyMap, confirmAmtMap, operation, false, negativeList);
    }

    /**
     * 写回
     *
     * @param entityKey       bill type
     * @param billIdList      Id集合
     * @param entryIdList     entryid集合
     * @param confirmQtyMap   被核对数量
     * @param confirmAmtMap   被核对金额
     * @param operation       操作
     */
    public static void writeBackSrcBill(String entityKey, List<Long> billIdList,
                                        List<Long> entryIdList, Map<Long, BigDecimal> confirmQtyMap,
                                        Map<Long, BigDecimal> confirmAmtMap, String operation) {
        // Delegates with isConvert false and no negative list, so every bill counts as forward:
        // audit adds to the order's payable totals and delete subtracts from them.
        writeBackSrcBill(entityKey, billIdList, entryIdList, confirmQtyMap, confirmAmtMap, operation, false, null);
    }

    /**
     * 写回
     *
     * @param entityKey       bill type
     * @param billIdList      Id集合
     * @param entryIdList     entryid集合
     * @param confirmQtyMap   被核对数量
     * @param confirmAmtMap   被核对金额
     * @param operation       操作
     * @param isConvert       是否转单 true:转单 false:核对
     */
    public static void writeBackSrcBill(String entityKey, List<Long> billIdList,
                                        List<Long> entryIdList, Map<Long, BigDecimal> confirmQtyMap,
                                        Map<Long, BigDecimal> confirmAmtMap, String operation, boolean isConvert) {
        // Delegates with no negative list; when isConvert is true the check totals take this
        // call's values and order payable totals are left unwritten.
        writeBackSrcBill(entityKey, billIdList, entryIdList, confirmQtyMap, confirmAmtMap, operation, isConvert, null);
    }

    /**
     * 池化 后 合并单据核对金额
     *
     * @param param
     */
    public static void writeBackSrcBill(Map<String, BigDecimal> param, String entryType, String operate) {
        // Keys arrive as strings and are turned into Long so the "in" filter compares numeric
        // entry ids; a non-numeric key throws NumberFormatException before anything is loaded.
        Set<Long> entryIds = new HashSet(param.size());
        for (String entryID : param.keySet()) {
            entryIds.add(Long.valueOf(entryID));
        }
        QFilter prodfilter = new QFilter("materialentry.id", "in", entryIds);
        // Loads the bills of entryType that contain any targeted entry, with only the fields
        // needed to read and rewrite sumcheckamt.
        DynamicObject[] prodArray = BusinessDataServiceHelper.load(entryType,
                "id,billno,materialentry.id,materialentry.sumcheckamt", new QFilter[]{prodfilter});
        for (DynamicObject dyn : prodArray) {
            DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entryCol) {
                // Looked up by the entry id as a string, matching the form of the param keys;
                // entries with no key get null and are left unchanged.
                BigDecimal diffAmt = param.get(entry.getString("id"));
                // Null or zero differences are skipped, so only entries with a real change are
                // rewritten.
                if (null != diffAmt && diffAmt.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal sumcheckamt = entry.getBigDecimal("sumcheckamt");
                    if ("audit".equals(operate)) {
                        // Audit adds the difference and any other operation subtracts it, and the
                        // result is stored as its absolute value. Example: sumcheckamt 100 with
                        // diff 30 gives 130 on audit; with diff 130 on another operation 100 − 130
                        // = −30 is stored as 30.
                        entry.set("sumcheckamt", sumcheckamt.add(diffAmt).abs());
                    } else {
                        entry.set("sumcheckamt", sumcheckamt.subtract(diffAmt).abs());
                    }
                }
            }
        }
        // Every loaded bill is saved, including ones where no entry changed; nothing is saved when
        // the filter matched no bill.
        if (prodArray.length > 0) {
            SRMStoreDataTraceHelper.saveStoreData(prodArray);
        }
    }

    /**
     * 池化 后 合并采购订单应付金额
     *
     * @param param
     */
    public static void writeBackSrcOrderBill(Map<String, BigDecimal> param, String operate) {
        // Keys are matched against the order entry's poentryid field, not its primary key, so
        // callers must pass poentryid values.
        QFilter prodfilter = new QFilter("materialentry.poentryid", "in", param.keySet());
        DynamicObject[] prodArray = BusinessDataServiceHelper.load("pur_order", "id,billno,materialentry.id,materialentry.payableamt,materialentry.poentryid", new QFilter[]{prodfilter});
        for (DynamicObject dyn : prodArray) {
            DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entryCol) {
                // Same rule as the source-bill version: null or zero differences leave the line
                // alone, audit adds, anything else subtracts, and the result is made non-negative
                // with abs.
                BigDecimal diffAmt = param.get(entry.getString("poentryid"));
                if (null != diffAmt && diffAmt.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal payableAmt = entry.getBigDecimal("payableamt");
                    if ("audit".equals(operate)) {
                        entry.set("payableamt", payableAmt.add(diffAmt).abs());
                    } else {
                        entry.set("payableamt", payableAmt.subtract(diffAmt).abs());
                    }
                }
            }
        }
        // Saves all loaded orders in one call when any were found.
        if (prodArray.length > 0) {
            SRMStoreDataTraceHelper.saveStoreData(prodArray);
        }
    }


    /**
     * 按采购订单分录汇总入库/收货行的数量和金额，回写采购订单应付数量和应付金额
     */
    public static void writeBackPurOrder(DynamicObject[] checkObjs, String entryKey
            , String suffix, String operator) {
        // Keyed by purchase order entry id; each dto sums the quantity and tax amount of every
        // in-scope check row that points at that order line.
        Map<String, PurCheckWriteBackDto> map = new HashMap(8);
        for (DynamicObject checkObj : checkObjs) {

            DynamicObjectCollection entrys = checkObj.getDynamicObjectCollection(entryKey);
            for (DynamicObject entry : entrys) {
                String srcBillType = entry.getString(SRCBILLTYPE + suffix);

                // Only rows whose source bill type CheckUtils reports as purchase in-stock or
                // purchase receipt count toward the order's payable totals.
                if (!CheckUtils.isPurInstock(srcBillType)
                        && !CheckUtils.isPurReciept(srcBillType)) {
                    continue;
                }

                String poEntryId = entry.getString("poentryid" + suffix);
                PurCheckWriteBackDto dto = map.get(poEntryId);
                if (dto == null) {
                    dto = new PurCheckWriteBackDto();
                }
                // Values are summed with their sign, unlike the source write-back, which sums
                // magnitudes. Example: rows of 10 and −3 on the same order line give a confirmQty
                // of 7.
                BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get(QTY + suffix));
                BigDecimal confirmQty = dto.getConfirmQty();
                if (confirmQty == null) {
                    dto.setConfirmQty(qty);
                } else {
                    dto.setConfirmQty(qty.add(confirmQty));
                }
                BigDecimal taxAmount = CommonUtil.getBigDecimalPro(entry.get(TAXAMOUNT + suffix));
                BigDecimal confirmAmt = dto.getConfirmAmt();
                if (confirmAmt == null) {
                    dto.setConfirmAmt(taxAmount);
                } else {
                    dto.setConfirmAmt(confirmAmt.add(taxAmount));
                }
                // Put back on every row because a dto created on first sight of an order line is
                // not yet in the map.
                map.put(poEntryId, dto);
            }
        }
        // The private overload loads the referenced order lines and applies the summed totals to
        // them.
        writeBackPurOrder(map, operator);
    }

    private static void writeBackPurOrder(Map<String, PurCheckWriteBackDto> map, String operator) {
        // An empty map returns at once, with no load and no save.
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        // Loads only orders that have at least one line referenced in the map.
        QFilter prodfilter = new QFilter("materialentry.poentryid", "in", map.keySet());
        DynamicObject[] orderList = BusinessDataServiceHelper.load("pur_order",
                "id,billno,materialentry.id,materialentry.poentryid,materialentry.qty,materialentry.taxamount,materialentry.payableqty,materialentry.payableamt", new QFilter[]{prodfilter});
        for (DynamicObject poBill : orderList) {
            DynamicObjectCollection entrys = poBill.getDynamicObjectCollection("materialentry");
            for (DynamicObject poBillEntry : entrys) {
                // Order lines with no summed totals keep their current payable values.
                PurCheckWriteBackDto purCheckWriteBackDto = map.get(poBillEntry.getString("poentryid"));
                if (purCheckWriteBackDto == null) {
                    continue;
                }
                BigDecimal checkQty = CommonUtil.getBigDecimalPro(purCheckWriteBackDto.getConfirmQty());
                BigDecimal checkTaxAmt = CommonUtil.getBigDecimalPro(purCheckWriteBackDto.getConfirmAmt());
                BigDecimal sumPayableQty = CommonUtil.getBigDecimalPro(poBillEntry.get("payableqty"));//应付数量
                BigDecimal sumPayableAmt = CommonUtil.getBigDecimalPro(poBillEntry.get("payableamt"));//应付金额
                BigDecimal qty = CommonUtil.getBigDecimalPro(poBillEntry.get("qty"));//采购数量
                BigDecimal taxamount = CommonUtil.getBigDecimalPro(poBillEntry.get("taxamount"));//采购金额
                // Audit adds and then caps each total at the magnitude of the line's own quantity
                // or amount; delete subtracts without a cap. Any other operator rewrites the
                // unchanged values. Example: payableqty 8 plus check 5 is 13, which is above an
                // order qty of 10, so 10 is stored.
                if ("audit".equals(operator)) {
                    sumPayableQty = sumPayableQty.add(checkQty);
                    sumPayableAmt = sumPayableAmt.add(checkTaxAmt);
                    if (sumPayableQty.abs().compareTo(qty.abs()) > 0) {
                        sumPayableQty = qty;
                    }
                    if (sumPayableAmt.abs().compareTo(taxamount.abs()) > 0) {
                        sumPayableAmt = taxamount;
                    }
                } else if ("delete".equals(operator)) {
                    sumPayableQty = sumPayableQty.subtract(checkQty);
                    sumPayableAmt = sumPayableAmt.subtract(checkTaxAmt);
                }
                // Written for every matched line, whatever the operator, and saved below with all
                // loaded orders.
                poBillEntry.set("payableqty", sumPayableQty);
                poBillEntry.set("payableamt", sumPayableAmt);
            }
        }
        if (orderList.length > 0) {
            SRMStoreDataTraceHelper.saveStoreData(orderList);
        }
    }

    /**
     * 生成勾稽关系时标记来源单据为已核对标识
     *
     * @param checkObjs         待核对数据
     * @param entryKey          入口key
     * @param suffix            后缀
     * @param operator          操作
     * @param isConvert         是否转单
     */
    public static void writeBackSrcBill(DynamicObject[] checkObjs, String entryKey
            , String suffix, String operator, boolean isConvert) {

        // Three levels: source bill type, then source bill id, then source entry id, leading to
        // one running dto per source entry.
        Map<String, Map<Long, Map<Long, PurCheckWriteBackDto>>> map = new HashMap(8);
        for (DynamicObject checkObj : checkObjs) {

            DynamicObjectCollection entrys = checkObj.getDynamicObjectCollection(entryKey);
            for (DynamicObject entry : entrys) {
                //{由"srcbillid_entrys"和"srcentryid_entrys"组成唯一的两层map结构}
                String srcBillIdStr = entry.getString(SRCBILLID + suffix);
                String srcEntryIdStr = entry.getString(SRCENTRYID + suffix);
                String srcBillType = entry.getString(SRCBILLTYPE + suffix);
                // New inner maps are only put into their parents at the end of the loop body, so a
                // row skipped by a continue leaves no empty map behind.
                Map<Long, Map<Long, PurCheckWriteBackDto>> billIdMap = map.get(srcBillType);
                if (billIdMap == null) {
                    billIdMap = new HashMap(8);
                }
                // Rows without a source bill id or a source entry id are ignored and add nothing
                // to the totals.
                if (srcBillIdStr == null || srcBillIdStr.trim().isEmpty()) {
                    continue;
                }
                Long srcBillId = Long.valueOf(srcBillIdStr);
                Map<Long, PurCheckWriteBackDto> entryIdMap = billIdMap.get(srcBillId);
                if (entryIdMap == null) {
                    entryIdMap = new HashMap(8);
                }
                if (srcEntryIdStr == null || srcEntryIdStr.trim().isEmpty()) {
                    continue;
                }
                Long srcEntryId = Long.valueOf(srcEntryIdStr);
                PurCheckWriteBackDto dto = entryIdMap.get(srcEntryId);
                if (dto == null) {
                    dto = new PurCheckWriteBackDto();
                }
                // Magnitudes are summed, and the sign is kept separately in isNegative, which
                // reflects only the last row seen for that entry. Example: rows of −4 and 6 give
                // confirmQty 10 with isNegative false.
                BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get(QTY + suffix)).abs();
                //判断qty是否为负数  为负数标记
                if (CommonUtil.getBigDecimalPro(entry.get(QTY + suffix)).compareTo(BigDecimal.ZERO) < 0) {
                    dto.setIsNegative(true);
                } else {
                    dto.setIsNegative(false);
                }
                BigDecimal confirmQty = dto.getConfirmQty();
                if (confirmQty == null) {
                    dto.setConfirmQty(qty);
                } else {
                    dto.setConfirmQty(qty.add(confirmQty));
                }
                BigDecimal taxAmount = CommonUtil.getBigDecimalPro(entry.get(TAXAMOUNT + suffix)).abs();
                BigDecimal confirmAmt = dto.getConfirmAmt();
                if (confirmAmt == null) {
                    dto.setConfirmAmt(taxAmount);
                } else {
                    dto.setConfirmAmt(confirmAmt.add(taxAmount));
                }
                entryIdMap.put(srcEntryId, dto);
                billIdMap.put(srcBillId, entryIdMap);
                map.put(srcBillType, billIdMap);
            }
        }
        // One write-back call per source bill type; the called overload returns without loading
        // anything for types outside its fixed list.
        for (Map.Entry<String, Map<Long, Map<Long, PurCheckWriteBackDto>>> entry : map.entrySet()) {
            String srcBillType = entry.getKey();
            Map<Long, Map<Long, PurCheckWriteBackDto>> billIdMaps = entry.getValue();

            // Passes operator and isConvert straight through; nothing is saved in this method
            // itself.
            BatchCheckUtil.writeBackSrcBill(srcBillType, billIdMaps, operator, isConvert);

        }
    }

    /**
     * 生成勾稽关系时标记来源单据为已核对标识
     *
     * @param entityKey         bill type
     * @param billIdMaps        要核对单据
     * @param operation         操作
     * @param isConvert         是否转单
     */
    public static void writeBackSrcBill(String entityKey, Map<Long, Map<Long, PurCheckWriteBackDto>> billIdMaps,
                                        String operation, boolean isConvert) {
        // Only these eight source bill types are written back; any other entityKey returns before
        // any load or save.
        ArrayList<String> noSrcCheckKeyList = new ArrayList(4);
        noSrcCheckKeyList.add("pur_instock");
        noSrcCheckKeyList.add("pur_return");
        noSrcCheckKeyList.add("pur_receipt");
        noSrcCheckKeyList.add("pur_receipt_return");
        noSrcCheckKeyList.add("scp_instock");
        noSrcCheckKeyList.add("scp_return");
        noSrcCheckKeyList.add("scp_receipt");
        noSrcCheckKeyList.add("scp_receipt_return");

        if (!noSrcCheckKeyList.contains(entityKey)) {
            return;
        }
        // materialentry fields needed to read and rewrite the accumulated check totals and the
        // check flag.
        String selectFields = "id,billno,billstatus,materialentry.id, materialentry.pobillno,"
                + "materialentry.poentryid,"
                + "materialentry.sumcheckqty,"
                + "materialentry.qty,"
                + "materialentry.sumcheckamt,"
                + "materialentry.taxamount,materialentry.entrystatus,materialentry.ischeckorinvoice";

        // Filter in the field → operator → value form that ORMUtil.load takes; when billIdMaps is
        // empty no id condition is added.
        Map<String, Map<String, Object>> params = new HashMap();
        if (!billIdMaps.isEmpty()) {
            Map<String, Object> billIdParam = new HashMap(1);
            billIdParam.put("in", billIdMaps.keySet());
            params.put("id", billIdParam);
        }
        DynamicObject[] col = ORMUtil.load(entityKey, selectFields, params);
        for (DynamicObject bill : col) {
            // The bill primary key is cast to Long so it matches the Long keys built from the
            // source bill id strings.
            Long billId = (Long) bill.getPkValue();
            Map<Long, PurCheckWriteBackDto> entryIdMap = billIdMaps.get(billId);

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entrys) {
                Long entryId = (Long) entry.getPkValue();
                // Only entries that received check rows are updated; the other entries of the same
                // bill keep their values.
                PurCheckWriteBackDto purCheckWriteBackDto = entryIdMap.get(entryId);
                if (purCheckWriteBackDto == null) {
                    continue;
                }
                BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("qty"));//物料总数量
                BigDecimal taxamount = CommonUtil.getBigDecimalPro(entry.get("taxamount"));//物料总金额
                BigDecimal checkQty = CommonUtil.getBigDecimalPro(purCheckWriteBackDto.getConfirmQty());//对账数量
                BigDecimal checkTaxAmt = CommonUtil.getBigDecimalPro(purCheckWriteBackDto.getConfirmAmt());//对账金额
                BigDecimal sumCheckQty = CommonUtil.getBigDecimalPro(entry.get("sumcheckqty"));//累计对账数量
                BigDecimal sumCheckTaxAmt = CommonUtil.getBigDecimalPro(entry.get("sumcheckamt"));//累计对账金额

                // Audit adds and caps each total at the magnitude of the entry's own quantity or
                // amount; delete subtracts with no cap. Example: sumcheckqty 8 plus check 5 is 13,
                // so an entry qty of 10 is stored.
                if ("audit".equals(operation)) {
                    sumCheckQty = sumCheckQty.add(checkQty);
                    sumCheckTaxAmt = sumCheckTaxAmt.add(checkTaxAmt);
                    if (sumCheckQty.abs().compareTo(qty.abs()) > 0) {
                        sumCheckQty = qty;
                    }
                    if (sumCheckTaxAmt.abs().compareTo(taxamount.abs()) > 0) {
                        sumCheckTaxAmt = taxamount;
                    }
                } else if ("delete".equals(operation)) {
                    sumCheckQty = sumCheckQty.subtract(checkQty);
                    sumCheckTaxAmt = sumCheckTaxAmt.subtract(checkTaxAmt);
                }
                //转单时累计对账数量、金额取本次核对值
                if (isConvert) {
                    // Applies after the audit or delete arithmetic, so on convert that arithmetic
                    // is discarded for both totals.
                    sumCheckQty = checkQty;
                    sumCheckTaxAmt = checkTaxAmt;
                }
                // The quantity total is written only for a positive check quantity, and the flag
                // then follows whether that total is nonzero, so a delete that brings it to zero
                // clears the flag.
                if (checkQty.compareTo(BigDecimal.ZERO) > 0) {
                    entry.set("sumcheckqty", sumCheckQty);//累计对账数量
                    if (null != sumCheckQty && BigDecimal.ZERO.compareTo(sumCheckQty) != 0) {
                        entry.set("ischeckorinvoice", Boolean.TRUE);
                    } else {
                        entry.set("ischeckorinvoice", Boolean.FALSE);
                    }
                }
                // When the check amount is zero, "audit" stores the accumulated totals (this
                // check's own on convert) capped at the line totals and sets the flag. "delete"
                // zeroes both totals.
                // Example: audit with checkQty 5 and amount 0 sets sumcheckqty to the previous
                // total + 5.
                if (checkTaxAmt.compareTo(BigDecimal.ZERO) > 0) {
                    // A positive amount writes only the amount total; the quantity total and the
                    // flag were already settled by the quantity branch above.
                    entry.set("sumcheckamt", sumCheckTaxAmt);//累计对账金额
                } else if (noSrcCheckKeyList.contains(entityKey)) {
                    if ("audit".equals(operation)) {
                        if (sumCheckQty.abs().compareTo(qty.abs()) > 0) {
                            sumCheckQty = qty;
                        }
                        if (sumCheckTaxAmt.abs().compareTo(taxamount.abs()) > 0) {
                            sumCheckTaxAmt = taxamount;
                        }
                        entry.set("sumcheckamt", sumCheckTaxAmt);//累计对账金额
                        entry.set("sumcheckqty", sumCheckQty);//累计对账数量
                        entry.set("ischeckorinvoice", Boolean.TRUE);
                    } else if ("delete".equals(operation)) {
                        entry.set("sumcheckamt", BigDecimal.ZERO);//累计对账金额
                        entry.set("sumcheckqty", BigDecimal.ZERO);//累计对账数量
                        entry.set("ischeckorinvoice", Boolean.FALSE);
                    }
                }


            }
        }
        // All loaded source bills are saved in one call, even those whose entries were all
        // skipped.
        if (col.length > 0) {
            SRMStoreDataTraceHelper.saveStoreData(col);
        }
    }

    /**
     * 生成勾稽关系时标记来源单据为已核对标识
     *
     * @param entityKey          bill type
     * @param billIdList         Id集合
     * @param entryIdList        entryid集合
     * @param confirmQtyMap      被核对数量
     * @param confirmAmtMap      被核对金额
     * @param operation          操作
     * @param isConvert          是否转单 true:转单 false:核对
     * @param negativeList       需反向更新应付数量、金额的单据id
     */
    public static void writeBackSrcBill(String entityKey,
                                        List<Long> billIdList, List<Long> entryIdList,
                                        Map<Long, BigDecimal> confirmQtyMap, Map<Long, BigDecimal> confirmAmtMap,
                                        String operation, boolean isConvert, List<Long> negativeList) {
        // Same source-bill fields as the map-based overload; pobillno and poentryid are used below
        // to reach the linked purchase order lines.
        String selectFields = "id,billno,billstatus,materialentry.id, materialentry.pobillno,"
                + "materialentry.poentryid,"
                + "materialentry.sumcheckqty,"
                + "materialentry.qty,"
                + "materialentry.sumcheckamt,"
                + "materialentry.taxamount,materialentry.entrystatus,materialentry.ischeckorinvoice";

        Map<String, Map<String, Object>> params = new HashMap();
        ArrayList<String> noSrcCheckKeyList = new ArrayList(4);
        noSrcCheckKeyList.add("pur_instock");
        noSrcCheckKeyList.add("pur_return");
        noSrcCheckKeyList.add("pur_receipt");
        noSrcCheckKeyList.add("pur_receipt_return");
        noSrcCheckKeyList.add("scp_instock");
        noSrcCheckKeyList.add("scp_return");
        noSrcCheckKeyList.add("scp_receipt");
        noSrcCheckKeyList.add("scp_receipt_return");

        // Types outside the list return before anything is loaded or saved.
        if (!noSrcCheckKeyList.contains(entityKey)) {
            return;
        }

        // When billIdList is empty no id condition is added to the load.
        if (!billIdList.isEmpty()) {
            Map<String, Object> billIdParam = new HashMap(1);
            billIdParam.put("in", billIdList);
            params.put("id", billIdParam);
        }
        DynamicObject[] col = ORMUtil.load(entityKey, selectFields, params);

        // Distinct order numbers referenced by the loaded entries; the contains check keeps each
        // number once.
        List<String> poBillNoList = new ArrayList<>(1024);
        for (DynamicObject bill : col) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entrys) {
                if (StringUtil.isNotEmpty(entry.getString("pobillno")) && !poBillNoList.contains(entry.getString("pobillno"))) {
                    poBillNoList.add(entry.getString("pobillno"));
                }
            }
        }

        // Loads every purchase order named by those numbers, with the fields needed to read and
        // cap payable quantity and amount.
        QFilter prodfilter = new QFilter("billno", "in", poBillNoList);
        DynamicObject[] orderList = BusinessDataServiceHelper.load("pur_order",
                "id,billno,materialentry.id,materialentry.poentryid,materialentry.qty,materialentry.taxamount,materialentry.payableqty,materialentry.payableamt", new QFilter[]{prodfilter});
        // Keyed by the order line's poentryid, which is the key that source entries carry; a later
        // line with the same poentryid replaces an earlier one.
        HashMap<String, DynamicObject> poEntryMap = new HashMap<>(1024);
        for (DynamicObject poBill : orderList) {
            DynamicObjectCollection entrys = poBill.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entrys) {
                poEntryMap.put(entry.getString("poentryid"), entry);
            }
        }

        for (DynamicObject bill : col) {

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");

            for (DynamicObject entry : entrys) {
                Long entryId = (Long) entry.getPkValue();
                // Only entries listed in entryIdList are changed; the other entries of the loaded
                // bills are still saved with their old values.
                if (!entryIdList.contains(entryId)) {
                    continue;
                }
                BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("qty"));//物料总数量
                BigDecimal taxamount = CommonUtil.getBigDecimalPro(entry.get("taxamount"));//物料总金额
                BigDecimal checkQty = CommonUtil.getBigDecimalPro(confirmQtyMap.get(entryId));//对账数量
                BigDecimal checkTaxAmt = CommonUtil.getBigDecimalPro(confirmAmtMap.get(entryId));//对账金额
                BigDecimal sumCheckQty = CommonUtil.getBigDecimalPro(entry.get("sumcheckqty"));//累计对账数量
                BigDecimal sumCheckTaxAmt = CommonUtil.getBigDecimalPro(entry.get("sumcheckamt"));//累计对账金额
                // Source entries linked to a loaded order line take the first branch and also move
                // payable totals; unlinked entries take the else branch, which touches only the
                // source entry.
                DynamicObject poBillEntry = poEntryMap.get(entry.getString("poentryid"));
                if (poBillEntry != null) {
                    BigDecimal sumPayableQty = CommonUtil.getBigDecimalPro(poBillEntry.get("payableqty"));//应付数量
                    BigDecimal sumPayableAmt = CommonUtil.getBigDecimalPro(poBillEntry.get("payableamt"));//应付金额
                    if ("audit".equals(operation)) {
                        sumCheckQty = sumCheckQty.add(checkQty);
                        sumCheckTaxAmt = sumCheckTaxAmt.add(checkTaxAmt);
                        // Bills in negativeList move payable totals the opposite way: audit
                        // subtracts and delete adds. Example: payableqty 20 with checkQty 5 gives
                        // 15 for such a bill and 25 otherwise, before the cap.
                        if (null != negativeList && negativeList.contains(bill.getLong("id"))) {
                            sumPayableQty = sumPayableQty.subtract(checkQty);
                            sumPayableAmt = sumPayableAmt.subtract(checkTaxAmt);
                        } else {
                            sumPayableQty = sumPayableQty.add(checkQty);
                            sumPayableAmt = sumPayableAmt.add(checkTaxAmt);
                        }
                        // Caps apply only on audit. The check totals are capped at the source
                        // entry's qty and taxamount, the order's payable totals at the order line's.
                        if (sumCheckQty.abs().compareTo(qty.abs()) > 0) {
                            sumCheckQty = qty;
                        }
                        if (sumCheckTaxAmt.abs().compareTo(taxamount.abs()) > 0) {
                            sumCheckTaxAmt = taxamount;
                        }

                        // The order line's own quantity and amount bound the payable totals, just
                        // as the source entry's totals bound the check totals.
                        BigDecimal poQty = CommonUtil.getBigDecimalPro(poBillEntry.get("qty"));//采购数量
                        BigDecimal poTaxAmount = CommonUtil.getBigDecimalPro(poBillEntry.get("taxamount"));//采购金额
                        if (sumPayableQty.abs().compareTo(poQty.abs()) > 0) {
                            sumPayableQty = poQty;
                        }
                        if (sumPayableAmt.abs().compareTo(poTaxAmount.abs()) > 0) {
                            sumPayableAmt = poTaxAmount;
                        }
                    } else if ("delete".equals(operation)) {
                        // Delete applies no caps, so the totals can drop below zero when more is
                        // subtracted than was added.
                        sumCheckQty = sumCheckQty.subtract(checkQty);
                        sumCheckTaxAmt = sumCheckTaxAmt.subtract(checkTaxAmt);
                        if (null != negativeList && negativeList.contains(bill.getLong("id"))) {
                            sumPayableQty = sumPayableQty.add(checkQty);
                            sumPayableAmt = sumPayableAmt.add(checkTaxAmt);
                        } else {
                            sumPayableQty = sumPayableQty.subtract(checkQty);
                            sumPayableAmt = sumPayableAmt.subtract(checkTaxAmt);
                        }
                    }
                    //转单情况下累计对账数量,金额不参与核对或者转单
                    if (isConvert) {
                        // This replaces both the check totals and the payable totals; the payable
                        // values are then never stored, because the writes below skip the order
                        // line on convert.
                        sumCheckQty = checkQty;
                        sumCheckTaxAmt = checkTaxAmt;
                        sumPayableQty = checkQty;
                        sumPayableAmt = checkTaxAmt;
                    }
                    // The quantity total and the order's payable quantity are written only for a
                    // positive check quantity; the flag follows whether the stored quantity total
                    // is nonzero.
                    if (checkQty.compareTo(BigDecimal.ZERO) > 0) {
                        entry.set("sumcheckqty", sumCheckQty);//累计对账数量

                        if (!isConvert) {
                            poBillEntry.set("payableqty", sumPayableQty);//累计应付数量
                        }
                        if (null != sumCheckQty && BigDecimal.ZERO.compareTo(sumCheckQty) != 0) {
                            entry.set("ischeckorinvoice", Boolean.TRUE);
                        } else {
                            entry.set("ischeckorinvoice", Boolean.FALSE);
                        }
                    }
                    // The amount total and the order's payable amount are written only for a
                    // positive check amount.
                    if (checkTaxAmt.compareTo(BigDecimal.ZERO) > 0) {
                        entry.set("sumcheckamt", sumCheckTaxAmt);//累计对账金额

                        if (!isConvert) {
                            poBillEntry.set("payableamt", sumPayableAmt);//累计应付金额
                        }
                    }
                } else if (noSrcCheckKeyList.contains(entityKey)) {
                    // Without a linked order line, audit stores this check's own values rather
                    // than adding them to the totals, capped at the entry's totals, and always
                    // sets the flag. Example: check qty 12 on an entry of qty 10 stores 10. Delete
                    // resets both totals and clears the flag.
                    if ("audit".equals(operation)) {
                        if (checkQty.abs().compareTo(qty.abs()) > 0) {
                            checkQty = qty;
                        }
                        if (checkTaxAmt.abs().compareTo(taxamount.abs()) > 0) {
                            checkTaxAmt = taxamount;
                        }
                        entry.set("sumcheckamt", checkTaxAmt);//累计对账金额
                        entry.set("sumcheckqty", checkQty);//累计对账数量
                        entry.set("ischeckorinvoice", Boolean.TRUE);
                    } else if ("delete".equals(operation)) {
                        entry.set("sumcheckamt", BigDecimal.ZERO);//累计对账金额
                        entry.set("sumcheckqty", BigDecimal.ZERO);//累计对账数量
                        entry.set("ischeckorinvoice", Boolean.FALSE);
                    }
                }

            }
        }
        // Orders are saved only when source bills were loaded and at least one order was found;
        // the returned values are logged for each save.
        if (col.length > 0) {
            Object[] objs = SRMStoreDataTraceHelper.saveStoreData(col);
            log.info("save success:" + Arrays.toString(objs));

            if (orderList.length > 0) {
                Object[] poObjs = SRMStoreDataTraceHelper.saveStoreData(orderList);
                log.info("save poBillOrder success:" + Arrays.toString(poObjs));
            }
        }
    }

    /**
     * 更新单据状态
     *
     * @param col
     */
    public static void updateBillStatus(DynamicObject[] col) {
        // A bill is marked closed only when every entry's status equals the closed value;
        // otherwise billstatus is left as is, so this method never reopens a bill. A bill with no
        // entries is marked closed. Changes stay in memory and are not saved here.
        for (DynamicObject bill : col) {
            boolean isClosed = true;
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entrys) {
                String entryStatus = entry.get("entrystatus").toString();
                if (!entryStatus.equals(BillEntryStatusEnum.CLOSED.getVal())) {
                    isClosed = false;
                }
            }
            if (isClosed) {
                bill.set("billstatus", BillStatusEnum.CLOSED.getVal());
            }
        }
    }


    /**
     * Set by each fillMatchData call and read by the fillMatchRowData overload that has no
     * isPurApp parameter; before any fillMatchData call it is false.
     */
    private static boolean isPur = false;
    public static void fillMatchData(IDataModel model, DynamicObject checkScheme,
                                     String entryKey, String suffix, boolean isPurApp) {
        isPur = isPurApp;
        Map<String, BigDecimal> qtyData = new HashMap<>();
        Map<String, BigDecimal> taxAmtData = new HashMap<>();
        DynamicObjectCollection detailCol = model.getEntryEntity(entryKey);
        String qtyKey = null;
        String taxAmountKey = null;
        // The side chooses the detail fields that are summed: inqty and intaxamount when isPurApp
        // is false, outqty and outtaxamount when it is true. The same keys receive the sums on the
        // summary rows.
        if (!isPurApp) {
            qtyKey = "inqty";
            taxAmountKey = "intaxamount";
        } else {
            qtyKey = "outqty";
            taxAmountKey = "outtaxamount";
        }
        for (DynamicObject detail : detailCol) {
            // Quantity and amount are summed per group key. Example: two detail rows in group A
            // with qty 3 and 4 give qtyData A = 7.
            String groupkey = detail.get("groupkey" + suffix).toString();
            BigDecimal qty = CommonUtil.getBigDecimalPro(detail.get(qtyKey + suffix));
            BigDecimal taxamt = CommonUtil.getBigDecimalPro(detail.get(taxAmountKey + suffix));
            if (qtyData.get(groupkey) != null) {
                qtyData.put(groupkey, qtyData.get(groupkey).add(qty));
            } else {
                qtyData.put(groupkey, qty);
            }
            if (taxAmtData.get(groupkey) != null) {
                taxAmtData.put(groupkey, taxAmtData.get(groupkey).add(taxamt));
            } else {
                taxAmtData.put(groupkey, taxamt);
            }
        }
        // The scheme's nodifftype chooses which difference decides "no difference" in
        // fillMatchRowData: "1" needs both quantity and amount equal, "2" only the amount, "3"
        // only the quantity.
        String nodiffType =  checkScheme.getString("nodifftype");
        // An empty index makes fillMatchRowData read the plain groupkey field of each summary row.
        fillMatchRowData(model, qtyData, taxAmtData, "sumentryentity", "",
                qtyKey, taxAmountKey, nodiffType, isPurApp);
    }

    /**
     * 根据勾稽关系构造两侧数据
     *
     * @param model
     * @param entryKey
     */
    @Deprecated
    public static void fillMatchData(IDataModel model, String entryKey, String suffix, boolean isPurApp) {
        // Same per-group summing as the scheme-based overload, but the no-difference rule is fixed
        // to "1", so both quantity and amount must match.
        isPur = isPurApp;
        Map<String, BigDecimal> qtyData = new HashMap<>();
        Map<String, BigDecimal> taxAmtData = new HashMap<>();
        DynamicObjectCollection detailCol = model.getEntryEntity(entryKey);
        log.info("###batchCheck 构造发货汇总数据，数据大小：" + detailCol.size());
        String qtyKey = null;
        String taxAmountKey = null;
        if (!isPurApp) {
            qtyKey = "inqty";
            taxAmountKey = "intaxamount";
        } else {
            qtyKey = "outqty";
            taxAmountKey = "outtaxamount";
        }
        for (DynamicObject detail : detailCol) {
            String groupkey = detail.get("groupkey" + suffix).toString();
            BigDecimal qty = CommonUtil.getBigDecimalPro(detail.get(qtyKey + suffix));
            BigDecimal taxamt = CommonUtil.getBigDecimalPro(detail.get(taxAmountKey + suffix));
            if (qtyData.get(groupkey) != null) {
                qtyData.put(groupkey, qtyData.get(groupkey).add(qty));
            } else {
                qtyData.put(groupkey, qty);
            }
            if (taxAmtData.get(groupkey) != null) {
                taxAmtData.put(groupkey, taxAmtData.get(groupkey).add(taxamt));
            } else {
                taxAmtData.put(groupkey, taxamt);
            }
        }
        log.info("###batchCheck 构造发货汇总数据，汇总数据：" + taxAmtData);
        // Summary rows are matched on the plain groupkey field because the index is empty.
        fillMatchRowData(model, qtyData, taxAmtData, "sumentryentity", "",
                qtyKey, taxAmountKey, "1", isPurApp);
    }

    /**
     * 通过汇总数据，填充明细的匹配数据
     *
     * @param model
     * @param qtyData
     * @param taxAmtData
     * @param entryKey
     * @param index
     */
    @Deprecated
    public static void fillMatchRowData(IDataModel model, Map<String, BigDecimal> qtyData, Map<String, BigDecimal> taxAmtData,
                                        String entryKey, String index, String qtyKey, String taxAmountKey, String nodiffType) {
        // Takes the side from the static isPur, so the result depends on which fillMatchData call
        // ran last.
        fillMatchRowData(model, qtyData, taxAmtData, entryKey, index, qtyKey, taxAmountKey, nodiffType, isPur);
    }
    /**
     * 通过汇总数据，填充明细的匹配数据
     *
     * @param model
     * @param qtyData
     * @param taxAmtData
     * @param entryKey
     * @param index
     */
    public static void fillMatchRowData(IDataModel model, Map<String, BigDecimal> qtyData, Map<String, BigDecimal> taxAmtData,
                                        String entryKey, String index, String qtyKey, String taxAmountKey, String nodiffType, boolean isPurApp) {
        // Rows are walked by position because model.setValue addresses summary rows by their
        // index.
        DynamicObjectCollection rowCol = model.getEntryEntity(entryKey);
        BigDecimal diffQty = BigDecimal.ZERO;
        BigDecimal diffTaxAmt = BigDecimal.ZERO;
        for (int curEntryindex = 0; curEntryindex < rowCol.size(); curEntryindex++) {
            DynamicObject currRow = model.getEntryRowEntity(entryKey, curEntryindex);
            String groupkey;
            // With an empty index the row's group key comes from "groupkey"; otherwise from
            // "materialgroupkey" plus the index.
            if (index.isEmpty()) {
                groupkey = currRow.get("groupkey").toString();
            } else {
                groupkey = currRow.get("materialgroupkey" + index).toString();
            }
            BigDecimal qty = CommonUtil.getBigDecimalPro(currRow.get("qty" + index));
            // A value above 9999999999999, the largest 13-digit number, stops the whole fill with
            // a business exception that asks the user to narrow the filter; negative values are
            // not checked by this test.
            if (qty.compareTo(new BigDecimal(9999999999999L)) > 0) {
                throw new KDBizException(ResManager.loadKDString("对账物料总数量已超过13位，请缩小过滤范围重新对账。", "BatchCheckUtil_0", "scm-common", new Object[0]));
            }
            BigDecimal amt = CommonUtil.getBigDecimalPro(currRow.get("taxamount" + index));
            if (amt.compareTo(new BigDecimal(9999999999999L)) > 0) {
                throw new KDBizException(ResManager.loadKDString("对账总金额已超过13位，请缩小过滤范围重新对账。", "BatchCheckUtil_1", "scm-common", new Object[0]));
            }

            // On the purchase side the difference is the group sum minus the row value and the
            // confirmed quantity is the row's own value; on the other side the difference is row
            // minus sum and the confirmed quantity is the sum. Example: with isPurApp, a row qty
            // of 10 and a group sum of 8 give diff −2, cfmqty 10 and outqty 8.
            BigDecimal matchQty = qtyData.get(groupkey);
            if (matchQty != null) {
                if (isPurApp) {
                    diffQty = matchQty.subtract(qty);
                    model.setValue("cfmqty" + index, qty, curEntryindex);
                } else {
                    diffQty = qty.subtract(matchQty);
                    model.setValue("cfmqty" + index, matchQty, curEntryindex);
                }
                // The matched group sum is copied onto the row's side-specific field.
                model.setValue(qtyKey + index, matchQty, curEntryindex);
            }
            BigDecimal matchTaxAmt = taxAmtData.get(groupkey);
            log.info("###batchCheck 匹配的汇总金额：" + matchTaxAmt + ",分组groupKey：" + groupkey
                    + ";行数：" + curEntryindex);
            // The amount follows the same rule as the quantity: the purchase side confirms the
            // row's own amount, the other side confirms the group sum.
            if (matchTaxAmt != null) {
                if (isPurApp) {
                    diffTaxAmt = matchTaxAmt.subtract(amt);
                    model.setValue("cfmamt" + index, amt, curEntryindex);
                } else {
                    diffTaxAmt = amt.subtract(matchTaxAmt);
                    model.setValue("cfmamt" + index, matchTaxAmt, curEntryindex);
                }
                model.setValue(taxAmountKey + index, matchTaxAmt, curEntryindex);
            }
            // A row whose group key matches neither map keeps its status and values untouched.
            if (matchQty == null && matchTaxAmt == null) {
                log.info("###batchCheck 未匹配到数据，matchQty，matchTaxAmt为空");
                continue;
            } else {
                boolean isNodiff = false;
                // Any nodiffType other than "1", "2" or "3" leaves isNodiff false, so every
                // matched row is marked as a difference.
                if(nodiffType.equals("1")){
                    if (diffQty.compareTo(BigDecimal.ZERO) == 0 && diffTaxAmt.compareTo(BigDecimal.ZERO) == 0) isNodiff = true;
                }else if(nodiffType.equals("2")){
                    if (diffTaxAmt.compareTo(BigDecimal.ZERO) == 0) isNodiff = true;
                }else if(nodiffType.equals("3")){
                    if (diffQty.compareTo(BigDecimal.ZERO) == 0) isNodiff = true;
                }
                log.info("###batchCheck isNodiff:" + isNodiff);
                // Difference fields are written only on difference rows; a row judged without
                // difference keeps whatever diffqty and diffamt it already had.
                if (isNodiff) {
                    model.setValue("checkstatus" + index, CheckStatusEnum.NODIFFERENCE.getVal(), curEntryindex);
                } else {
                    model.setValue("checkstatus" + index, CheckStatusEnum.DIFFERENCE.getVal(), curEntryindex);
                    model.setValue("diffqty" + index, diffQty, curEntryindex);//差异数量
                    model.setValue("diffamt" + index, diffTaxAmt, curEntryindex);//差异金额
                }

            }
        }
    }

    /**
     * 根据勾稽关系构造两侧数据
     *
     * @param model         数据模型
     * @param firstDetail   分单据一侧
     * @param secondDetail  分单据另一侧
     * @param firstIndex    分单据一侧索引
     * @param secondIndex   分单据另一侧索引
     */
    @Deprecated
    public static void buildeMatchData(IDataModel model, DynamicObjectCollection firstDetail,
                                       DynamicObjectCollection secondDetail, String firstIndex, String secondIndex, DynamicObject checkScheme) {
    }

    /**
     * 根据勾稽关系构造两侧数据
     *
     * @param model         数据模型
     * @param firstDetail   分单据一侧
     * @param secondDetail  分单据另一侧
     * @param firstIndex    分单据一侧索引
     * @param secondIndex   分单据另一侧索引
     */
    @Deprecated
    public static void buildeMatchData(IDataModel model, DynamicObjectCollection firstDetail,
                                       DynamicObjectCollection secondDetail, String firstIndex, String secondIndex) {
        // Delegates with a null check scheme.
        buildeMatchData(model, firstDetail, secondDetail, firstIndex, secondIndex, null);
    }

    /**
     * Record for one matched line: its bill number and ids, matched and total figures, group key,
     * and the counterpart records it was matched with. Setters return this, so calls can be
     * chained.
     */
    private static class MatchInfo {
        private String billno;
        private String billid;
        private String billentryid;
        private boolean isMatch = false;
        private BigDecimal matchedQty = BigDecimal.ZERO;
        private BigDecimal matchedTaxamount = BigDecimal.ZERO;
        private BigDecimal totalQty = BigDecimal.ZERO;
        private BigDecimal totalTaxamount = BigDecimal.ZERO;
        private String groupKey;
        /**
         * Filled by setMatchDetail, which appends; the getMatchDetail methods below join or sum
         * over this list.
         */
        private List<MatchInfo> matchDetail = new ArrayList<>();

        public String getBillno() {
            return billno;
        }

        public MatchInfo setBillno(String billno) {
            this.billno = billno;
            return this;
        }

        public String getBillid() {
            return billid;
        }

        public MatchInfo setBillid(String billid) {
            this.billid = billid;
            return this;
        }

        public String getBillentryid() {
            return billentryid;
        }

        public MatchInfo setBillentryid(String billentryid) {
            this.billentryid = billentryid;
            return this;
        }

        public MatchInfo setMatch(boolean isMatch) {
            this.isMatch = isMatch;
            return this;
        }

        public boolean isMatch() {
            return this.isMatch;
        }

        public BigDecimal getMatchedQty() {
            return matchedQty;
        }

        public MatchInfo setMatchedQty(BigDecimal matchedQty) {
            this.matchedQty = matchedQty;
            return this;
        }

        public BigDecimal getMatchedTaxamount() {
            return matchedTaxamount;
        }

        public MatchInfo setMatchedTaxamount(BigDecimal matchedTaxamount) {
            this.matchedTaxamount = matchedTaxamount;
            return this;
        }

        public BigDecimal getTotalQty() {
            return totalQty;
        }

        public MatchInfo setTotalQty(BigDecimal totalQty) {
            this.totalQty = totalQty;
            return this;
        }

        public BigDecimal getTotalTaxamount() {
            return totalTaxamount;
        }

        public MatchInfo setTotalTaxamount(BigDecimal totalTaxamount) {
            this.totalTaxamount = totalTaxamount;
            return this;
        }

        public String getGroupKey() {
            return groupKey;
        }

        public MatchInfo setGroupKey(String groupKey) {
            this.groupKey = groupKey;
            return this;
        }

        /**
         * Appends to the detail list instead of replacing it, so repeated calls add up.
         */
        public MatchInfo setMatchDetail(MatchInfo detail) {
            this.matchDetail.add(detail);
            return this;
        }

        /**
         * Joins the distinct counterpart bill numbers with commas, in first-seen order. Example:
         * details from bills A, B and A give "A,B".
         */
        public String getMatchDetailBillno() {
            StringBuilder sb = new StringBuilder();
            Set<String> billNoSet = new HashSet<>();
            for (MatchInfo detail : matchDetail) {
                if (billNoSet.contains(detail.getBillno())) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(',').append(detail.getBillno());
                    billNoSet.add(detail.getBillno());
                } else {
                    sb.append(detail.getBillno());
                    billNoSet.add(detail.getBillno());
                }
            }
            return sb.toString();
        }

        /**
         * Joins every counterpart bill id with commas, keeping duplicates, so its length matches
         * the number of details.
         */
        public String getMatchDetailBillId() {
            StringBuilder sb = new StringBuilder();
            for (MatchInfo detail : matchDetail) {
                if (sb.length() > 0) {
                    sb.append(',').append(detail.getBillid());
                } else {
                    sb.append(detail.getBillid());
                }
            }
            return sb.toString();
        }

        public String getMatchDetailBillEntryId() {
            StringBuilder sb = new StringBuilder();
            for (MatchInfo detail : matchDetail) {
                if (sb.length() > 0) {
                    sb.append(',').append(detail.getBillentryid());
                } else {
                    sb.append(detail.getBillno());
                }
            }
            return sb.toString();
        }

        /**
         * Sums matchedQty over all details; an empty list gives zero.
         */
        public BigDecimal getMatchDetailMatchQty() {
            BigDecimal qty = BigDecimal.ZERO;
            for (MatchInfo detail : matchDetail) {
                qty = qty.add(detail.getMatchedQty());
            }
            return qty;
        }

        /**
         * Sums matchedTaxamount over all details; an empty list gives zero.
         */
        public BigDecimal getMatchDetailMatchAmount() {
            BigDecimal amount = BigDecimal.ZERO;
            for (MatchInfo detail : matchDetail) {
                amount = amount.add(detail.getMatchedTaxamount());
            }
            return amount;
        }
    }



}
