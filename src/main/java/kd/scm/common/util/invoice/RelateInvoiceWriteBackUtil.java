/*
 * Adds or subtracts quantities and tax amounts on source bills when invoices or check bills that
 * reference them are saved or removed. writeBackInvoiceAmtAndQty walks each given bill's entry
 * rows and groups them by source type. Inbound and receipt rows are summed into per-entry
 * quantities and passed to writeBack. Claim rows are summed into per-entry tax amounts, keyed by
 * source bill id, and passed to writeBackPurClaim. Both write-backs load the source bills, change
 * their running totals, and persist them through SRMStoreDataTraceHelper. For claims, calTaxAmount
 * supplies the add-and-cap or subtract-and-floor arithmetic.
 */
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CheckUtils;

/**
 * 发票关联入库单/退料单/检验单/索赔单的回写工具类
 *
 */
public class RelateInvoiceWriteBackUtil {

    /**
     * Compared with equals, so a null flag matches neither ADD_OP nor DEL_OP, and no arithmetic is
     * done.
     */
    public static final Boolean ADD_OP = true;

    public static final Boolean DEL_OP = false;

    /**
     * 对于入库单/退料单/检验单关联发票来源为质检
     */
    public static final String FROM_CHECK_OP = "from_check_op";

    /**
     * 对于入库单/退料单/检验单关联发票来源为发票
     */
    public static final String FROM_INVOICE_OP = "from_invoice_op";

    /**
     * Only records skipped or empty cases; it does not stop them.
     */
    private static Log log = LogFactory.getLog(RelateInvoiceWriteBackUtil.class);

    /**
     * 发票关联入库单/退料单/检验单/索赔单回写发票数量和金额合计
     *
     * @param dyoList 发票或检验单据集合
     * @param flag    加回或扣减标记
     * @param srcOp   是质检还是发票调用的
     */
    public static void writeBackInvoiceAmtAndQty(List<DynamicObject> dyoList, Boolean flag, String srcOp) {
        if (null == dyoList || 0 == dyoList.size()) {
            log.info("method:RelateInvoiceWriteBackUtil.writeBackInvoiceAmtAndQty dyoList is null");
            return;
        }
        for (DynamicObject dyo : dyoList) {
            // 每张单据单独汇总索赔单数据，避免重复回写前面单据的金额
            Map<String, Map<String, BigDecimal>> claimMap = new HashMap<>(8);
            // Maps source bill type to source entry id to the summed invoiced quantity, so rows
            // pointing at the same source entry are added together before one write-back.
            HashMap<String, HashMap<String, BigDecimal>> inOrRevMap = new HashMap(1024);
            String entityKey = dyo.getDataEntityType().getName();
            String entryEntityName = "entryentity1";
            boolean isPurCheckFlag = false;
            // A pur_check bill keeps its rows in materialentry with unsuffixed field names. Every
            // other bill uses entryentity1 with fields ending in "1".
            if (null != entityKey && "pur_check".equals(entityKey)) {
                entryEntityName = "materialentry";
                isPurCheckFlag = true;
            }
            DynamicObjectCollection dyoCol = dyo.getDynamicObjectCollection(entryEntityName);
            if (null == dyoCol || dyoCol.size() == 0) {// 没有分录则跳过
                continue;
            }
            // 存储分录ID的容器
            List<String> srcEntryIds = new ArrayList<>(1024);

            // 已存在检验单的来源分录ID容器
            List<String> existCheckEntryIds = new ArrayList<>(1024);

            // Suffix appended to field names: empty for pur_check, "1" otherwise. For an invoice,
            // qty therefore reads from qty1 and srcbilltype from srcbilltype1.
            String proIndex = isPurCheckFlag ? "" : "1";
            for (DynamicObject temp : dyoCol) {
                String srcBillType = temp.getString("srcbilltype" + proIndex);
                if (StringUtils.isEmpty(srcBillType)) {
                    continue;
                }
                // 分录ID
                String srcEntryId = temp.getString("srcentryid" + proIndex);

                // 入库单/收货单的组装
                if (CheckUtils.isPurInstock(srcBillType) || CheckUtils.isPurReciept(srcBillType)) {

                    // 发票数量
                    BigDecimal invoiceQty = temp.getBigDecimal("qty" + proIndex);


                    // Only inbound and receipt entry ids are collected, so the check-bill lookup
                    // below covers only these entries and never claim entries.
                    srcEntryIds.add(srcEntryId);

                    HashMap<String, BigDecimal> inOrRevEntryMap = inOrRevMap.get(srcBillType);
                    if (null == inOrRevEntryMap) {
                        inOrRevEntryMap = new HashMap(1024);
                    }
                    // 旧数量
                    BigDecimal oldInvoiceEntryQty = inOrRevEntryMap.get(srcEntryId);
                    // 最终数量
                    oldInvoiceEntryQty = null == oldInvoiceEntryQty ? invoiceQty : oldInvoiceEntryQty.add(invoiceQty);

                    inOrRevEntryMap.put(srcEntryId, oldInvoiceEntryQty);

                    // Put back every time, because a newly created inner map is not yet stored in
                    // inOrRevMap.
                    inOrRevMap.put(srcBillType, inOrRevEntryMap);
                } else if ("pur_claim".equals(srcBillType) || "scp_claim".equals(srcBillType)) {
                    // Claim rows are grouped by source bill id first, since writeBackPurClaim
                    // loads claims by header id.
                    String srcbillid = temp.getString("srcbillid" + proIndex);
                    // 索赔单的发票金额
                    BigDecimal actchecktaxamount = temp.getBigDecimal("actchecktaxamount").abs();
                    Map<String, BigDecimal> claimEntryMap = claimMap.get(srcbillid);
                    if (null == claimEntryMap) {
                        claimEntryMap = new HashMap<>(8);
                    }
                    BigDecimal oldInvoiceEntryTaxAmount = claimEntryMap.get(srcEntryId);
                    oldInvoiceEntryTaxAmount = null == oldInvoiceEntryTaxAmount ? actchecktaxamount : oldInvoiceEntryTaxAmount.add(actchecktaxamount);
                    claimEntryMap.put(srcEntryId, oldInvoiceEntryTaxAmount);
                    claimMap.put(srcbillid, claimEntryMap);
                }
            }

            // 若是发票来源，则要查询是否有检验单存在
            if (StringUtils.isNotBlank(srcOp) && FROM_INVOICE_OP.equals(srcOp)) {
                // Invoice calls only: inbound or receipt entries already referenced by a pur_check
                // entry are gathered so writeBack leaves their invoiced quantity alone.
                DynamicObjectCollection cols = QueryServiceHelper.query("pur_check", "materialentry.srcentryid srcentryid", new QFilter[]{new QFilter("materialentry.srcentryid", "in", srcEntryIds)});
                if (null != cols && cols.size() > 0) {
                    for (DynamicObject temp : cols) {
                        Object srcEntryId = temp.get("srcentryid");
                        if (null != srcEntryId) {
                            existCheckEntryIds.add(srcEntryId.toString());
                        }
                    }
                }
            }
            // Claims are written and saved before the quantity write-backs; each call persists its
            // own loaded bills.
            writeBackPurClaim(claimMap, flag, srcOp);
            for (Map.Entry<String, HashMap<String, BigDecimal>> tempMap : inOrRevMap.entrySet()) {
                // One load and save per source bill type, using the same excluded entry list for
                // each.
                writeBack(tempMap.getKey(), tempMap.getValue(), existCheckEntryIds, flag);
            }
        }
    }

    /**
     * 回写已发票数量
     *
     * @param entityKey    表标识
     * @param writeBackMap 需要回写的数据Map
     * @param unWriteList  不需要回写的分录ID
     * @param flag         加回或扣减标记
     */
    private static void writeBack(String entityKey, HashMap<String, BigDecimal> writeBackMap, List<String> unWriteList, Boolean flag) {
        // The key is the source bill type from the invoice row, used directly as the entity to
        // load.
        if (StringUtils.isEmpty(entityKey)) {
            log.info("RelateInvoiceWriteBackUtil.writeBack method failed to execute, cause by empty entityKey");
            return;
        }
        // 要回写的数据为空
        if (null == writeBackMap || writeBackMap.size() == 0) {
            log.info("RelateInvoiceWriteBackUtil.writeBack method failed to execute, cause by empty writeBackMap");
            return;
        }
        Set<String> ids = writeBackMap.keySet();
        // 不为空则删除不要需要更新的分录ID
        if (null != unWriteList && unWriteList.size() > 0) {
            // keySet is a view of writeBackMap, so this also removes the excluded entries from the
            // map. Those entries are then neither loaded nor updated.
            ids.removeAll(unWriteList);
        }
        // Entry ids must be numeric strings. Surrounding spaces are trimmed, but any other text
        // makes Long.parseLong throw.
        Set<Long> idList = ids.stream()
                .map(s -> Long.parseLong(s.trim()))
                .collect(Collectors.toSet());

        QFilter filter = new QFilter("materialentry.id", "in", idList);
        String queryStr = "billno,billstatus,materialentry.id, materialentry.qty,materialentry.suminvoiceqty";
        DynamicObject[] dyoList = BusinessDataServiceHelper.load(entityKey,
                queryStr,
                new QFilter[]{filter});
        if (null == dyoList || dyoList.length == 0) {
            log.info("RelateInvoiceWriteBackUtil.writeBack method failed to execute, cause by empty db query result");
            return;
        }
        for (DynamicObject temp : dyoList) {
            DynamicObjectCollection cols = temp.getDynamicObjectCollection("materialentry");
            if (null == cols || cols.size() == 0) {// 没有分录则跳过
                continue;
            }
            for (DynamicObject col : cols) {
                // 旧数量
                BigDecimal oldQty = col.getBigDecimal("suminvoiceqty");
                // 单据数量（入库单/退料单的数量字段都是qty）
                BigDecimal totalQty = col.getBigDecimal("qty").abs();
                String entryId = col.getString("id");
                // Entries with no value in the map return null and are left as they are.
                BigDecimal originalQty = writeBackMap.get(entryId);

                // 回写数量存在且不为0才可进行加减运算
                if (null != originalQty && originalQty.compareTo(BigDecimal.ZERO) != 0) {
                    // abs makes the amount a size only; flag alone decides the direction.
                    BigDecimal qty = originalQty.abs();
                    if (ADD_OP.equals(flag)) {
                        if (null != qty) {
                            oldQty = oldQty.add(qty);
                        }
                    } else if (DEL_OP.equals(flag)) {
                        if (null != qty) {
                            oldQty = oldQty.subtract(qty);
                        }
                        // 如果相减后小于0
                        if (oldQty.compareTo(BigDecimal.ZERO) < 0) {
                            // A subtraction cannot push the total below zero. Example: old 6,
                            // remove 8, gives -2, which is stored as 0.
                            oldQty = BigDecimal.ZERO;
                        }
                    }
                    // 超过单据数量则不回写
                    if (totalQty.compareTo(oldQty) < 0) {
                        continue;
                    }
                    // 更新该行分录已发票数量
                    col.set("suminvoiceqty", oldQty);
                }
            }
        }
        // Every loaded bill is saved, including any whose entries did not change.
        SRMStoreDataTraceHelper.saveStoreData(dyoList);
    }

    /**
     * 索赔单回写
     *
     * @param claimMap 索赔信息与分录集合
     * @param flag     true/false   加回或扣减标记（true为加回，false为扣减）
     * @param srcOp    是质检还是发票调用的
     */
    private static void writeBackPurClaim(Map<String, Map<String, BigDecimal>> claimMap, Boolean flag, String srcOp) {
        if (CollectionUtils.isEmpty(claimMap)) {
            log.info("RelateInvoiceWriteBackUtil.writeBack method failed to execute, cause by empty claimMap");
            return;
        }
        // Keys are claim header ids from srcbillid. Header ids must be numeric, or parsing throws.
        Set<Long> ids = claimMap.keySet()
                .stream()
                .map(s -> Long.parseLong(s.trim()))
                .collect(Collectors.toSet());
        QFilter filter = new QFilter("id", "in", ids);
        String queryStr = "id,billno,billstatus,sumtaxamount,checksumtaxamount,invsumtaxamount,materialentry.id,materialentry.claimtaxamount,materialentry.checktaxamount,materialentry.invoicetaxamount";
        // Claims are always loaded as pur_claim, including those grouped from scp_claim rows.
        DynamicObject[] dyoList = BusinessDataServiceHelper.load("pur_claim",
                queryStr,
                new QFilter[]{filter});
        for (DynamicObject temp : dyoList) {
            String idStr = temp.getString("id");
            Map<String, BigDecimal> writeBackMap = claimMap.get(idStr);
            DynamicObjectCollection cols = temp.getDynamicObjectCollection("materialentry");
            // 回写金额
            BigDecimal originalAmount = BigDecimal.ZERO;
            // The header total changes by the sum of all of this claim's entry amounts from the
            // current bill. Each entry changes by its own amount.
            Collection<BigDecimal> values = writeBackMap.values();
            // 计算出整张索赔单的发票金额合计
            for (BigDecimal decimal : values) {
                originalAmount = originalAmount.add(decimal);
            }
            // 回写金额存在且不为0才可进行加减运算
            if (null != originalAmount && originalAmount.compareTo(BigDecimal.ZERO) != 0) {
                // 来自质检的
                if (StringUtils.isNotBlank(srcOp) && FROM_CHECK_OP.equals(srcOp)) {
                    // 旧金额
                    BigDecimal oldCheckSumTaxAmount = temp.getBigDecimal("checksumtaxamount");
                    // 单据金额
                    BigDecimal sumtaxamount = temp.getBigDecimal("sumtaxamount");
                    // The header total is capped by the claim's sumtaxamount and floored at zero.
                    oldCheckSumTaxAmount = calTaxAmount(flag, originalAmount, oldCheckSumTaxAmount, sumtaxamount);
                    temp.set("checksumtaxamount", oldCheckSumTaxAmount);
                    for (DynamicObject col : cols) {
                        String entryId = col.getString("id");
                        // 回写分录聚合的金额
                        BigDecimal originalEntryAmount = writeBackMap.get(entryId);

                        // 回写金额存在且不为0才可进行加减运算
                        if (null != originalEntryAmount && originalEntryAmount.compareTo(BigDecimal.ZERO) != 0) {
                            // 旧金额
                            BigDecimal oldChecktaxamount = col.getBigDecimal("checktaxamount");
                            // 单据金额
                            BigDecimal claimtaxamount = col.getBigDecimal("claimtaxamount");
                            // The entry total is capped by that entry's claimtaxamount instead of
                            // the header amount.
                            oldChecktaxamount = calTaxAmount(flag, originalEntryAmount, oldChecktaxamount, claimtaxamount);

                            // 更新该行分录已检验金额
                            col.set("checktaxamount", oldChecktaxamount);
                        }
                    }
                } else if (StringUtils.isNotBlank(srcOp) && FROM_INVOICE_OP.equals(srcOp)) {
                    // 来自发票的
                    // 旧金额
                    BigDecimal oldInvSumTaxAmount = temp.getBigDecimal("invsumtaxamount");
                    // 单据金额
                    BigDecimal sumtaxamount = temp.getBigDecimal("sumtaxamount");
                    oldInvSumTaxAmount = calTaxAmount(flag, originalAmount, oldInvSumTaxAmount, sumtaxamount);
                    temp.set("invsumtaxamount", oldInvSumTaxAmount);
                    for (DynamicObject col : cols) {
                        String entryId = col.getString("id");
                        // 回写分录聚合的金额
                        BigDecimal originalEntryAmount = writeBackMap.get(entryId);

                        // 回写金额存在且不为0才可进行加减运算
                        if (null != originalEntryAmount && originalEntryAmount.compareTo(BigDecimal.ZERO) != 0) {
                            // 旧金额
                            BigDecimal oldInvoiceTaxAmount = col.getBigDecimal("invoicetaxamount");
                            // 单据金额
                            BigDecimal claimtaxamount = col.getBigDecimal("claimtaxamount");
                            oldInvoiceTaxAmount = calTaxAmount(flag, originalEntryAmount, oldInvoiceTaxAmount, claimtaxamount);

                            // 更新该行分录已发票金额
                            col.set("invoicetaxamount", oldInvoiceTaxAmount);
                        }
                    }
                }
            }
        }
        // Saves all loaded claims together after the loop.
        SRMStoreDataTraceHelper.saveStoreData(dyoList);

    }

    /**
     * Applies one change to a running total. With ADD_OP it adds and caps at billAmount; example:
     * bill 100, old 80, add 30, gives 110, which becomes 100. With DEL_OP it subtracts and floors
     * at zero; example: old 20, remove 30, gives 0. A null oldAmount is returned as null, and any
     * other flag returns oldAmount unchanged.
     */
    private static BigDecimal calTaxAmount(Boolean flag, BigDecimal originalAmount, BigDecimal oldAmount, BigDecimal billAmount) {
        if (ADD_OP.equals(flag)) {
            if (null != oldAmount) {
                oldAmount = oldAmount.add(originalAmount);
            }
            if (null != oldAmount && billAmount.compareTo(oldAmount) <= 0) {
                oldAmount = billAmount;
            }
        } else if (DEL_OP.equals(flag)) {
            if (null != oldAmount) {
                oldAmount = oldAmount.subtract(originalAmount);
            }
            if (null != oldAmount && oldAmount.compareTo(BigDecimal.ZERO) < 0) {
                oldAmount = BigDecimal.ZERO;
            }
        }
        return oldAmount;
    }

}
