/*
 * Splits an invoice's detail rows into deduction rows and deductible rows, and spreads the summed
 * deduction amounts over the deductible rows. It then recomputes each deductible row's discount,
 * tax and amounts after the deduction. A row is a deduction row when its source bill type is in
 * the given set. Both calDeduction overloads run the same steps in order: separateEntriesByType,
 * calDeductionTaxAmount, calAfterDeductionTaxAmount, then a write-back keyed by srcentryid1.
 * Deductions are matched by purchase-order row first, then by material, and whatever is left is
 * spread over all deductible rows. Each split gives the rounding remainder to the last row, and
 * the three results are summed per srcentryid1.
 */
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.enums.DiscountTypeEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.CurrencyUtils;
import kd.scm.common.util.cal.CalculateUtils;

/**
 * 采购发票扣款辅助类
 *
 */
public final class PurInvoiceDeductionCalHelper {
    /**
     * 计算本次扣款并分摊
     *
     * @param model     发票对象
     * @param deductBills 扣款业务单据类型集合
     */
    public static void calDeduction(IDataModel model, Set<String> deductBills) {
        DynamicObject invoiceObj = model.getDataEntity(true);
        DynamicObjectCollection entrydys = invoiceObj.getDynamicObjectCollection("entryentity1");
        // separateEntriesByType fills these lists. Rows whose srcbilltype1 is in deductBills go to
        // the first list, all other rows go to the second, and only those others with a positive
        // actchecktaxamount go to the third.
        List<DynamicObject> deductEntrys = new ArrayList<>(8);
        List<DynamicObject> inOrRecAllEntrys = new ArrayList<>(8);
        List<DynamicObject> inOrRecDeductEntrys = new ArrayList<>(8);
        //区分扣款业务单据
        separateEntriesByType(entrydys, deductBills, deductEntrys, inOrRecAllEntrys, inOrRecDeductEntrys);
        // This total covers every non-deduction row, including rows with zero or negative amounts,
        // so it can differ from the base the deduction is spread over.
        BigDecimal inOrRecActTotalAmount = inOrRecAllEntrys.stream().map(e -> e.getBigDecimal("actchecktaxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal deductActTotalAmount = deductEntrys.stream().map(e -> e.getBigDecimal("actchecktaxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        model.setValue("insumtaxamount", inOrRecActTotalAmount);
        model.setValue("deductsumtaxamount", deductActTotalAmount);
        //计算页面上的 本次扣款
        Map<String, BigDecimal> calDeductionTaxAmount = calDeductionTaxAmount(invoiceObj, deductEntrys,
                inOrRecDeductEntrys);
        // The tax type decides whether the after-deduction figures start from the tax-inclusive
        // amount or from the rate and net price.
        String taxType = invoiceObj.getString("taxtype");
        //计算扣款后结果
        Map<String, Map<String, Object>> calAfterDeductionTaxAmount = calAfterDeductionTaxAmount(invoiceObj,
                inOrRecDeductEntrys, calDeductionTaxAmount, taxType);
        CurrencyUtils.getAmtPrecision(invoiceObj);
        // The loop uses an index because model.setValue addresses entry rows by position.
        for (int index = 0; index < entrydys.size(); index++) {
            DynamicObject entrydy = (DynamicObject) entrydys.get(index);
            String srcentryid = entrydy.getString("srcentryid1");

            // Deduction rows and deductible rows with a non-positive actchecktaxamount get no
            // share, so they fall back to zero here.
            BigDecimal deductionAmount = calDeductionTaxAmount.getOrDefault(srcentryid, BigDecimal.ZERO);
            // This is null for rows that calAfterDeductionTaxAmount skipped, so those rows keep
            // their previous after-deduction fields.
            Map<String, Object> afterDeductionParam = calAfterDeductionTaxAmount.get(srcentryid);
            // The after-deduction fields are written for every row that was computed, including
            // rows whose deduction is now zero. deductamount is always overwritten.
            if (!CollectionUtils.isEmpty(afterDeductionParam)) {
                // calAfterDeductionTaxAmount puts all six keys in both of its branches, so these
                // defaults apply only if a key is absent.
                Object afterdeductdiscounttype = afterDeductionParam.getOrDefault("afterdeductdiscounttype",
                        DiscountTypeEnum.NULL.getVal());
                model.setValue("afterdeductdiscounttype", afterdeductdiscounttype, index);

                Object afterdeductdctrate = afterDeductionParam.getOrDefault("afterdeductdctrate", BigDecimal.ZERO);
                model.setValue("afterdeductdctrate", afterdeductdctrate, index);

                Object afterdeductdctamount = afterDeductionParam.getOrDefault("afterdeductdctamount",
                        BigDecimal.ZERO);
                model.setValue("afterdeductdctamount", afterdeductdctamount, index);

                Object afterdeducttax = afterDeductionParam.getOrDefault("afterdeducttax", BigDecimal.ZERO);
                model.setValue("afterdeducttax", afterdeducttax, index);
                // 扣款后金额
                Object afterdeductamount = afterDeductionParam.getOrDefault("afterdeductamount", BigDecimal.ZERO);
                model.setValue("afterdeductamount", afterdeductamount, index);

                Object afterdeducttaxamount = afterDeductionParam.getOrDefault("afterdeducttaxamount",
                        BigDecimal.ZERO);
                model.setValue("afterdeducttaxamount", afterdeducttaxamount, index);
            }
            model.setValue("deductamount", deductionAmount, index);
        }
    }

    /**
     * 计算本次扣款并分摊
     *
     * @param invoiceObj  发票对象
     * @param deductBills 扣款业务单据类型集合
     */
    public static void calDeduction(DynamicObject invoiceObj, Set<String> deductBills) {
        // This overload writes results straight onto the row objects instead of through
        // IDataModel.setValue, so its loop needs no row index.
        DynamicObjectCollection entrydys = invoiceObj.getDynamicObjectCollection("entryentity1");
        List<DynamicObject> deductEntrys = new ArrayList<>(8);
        List<DynamicObject> inOrRecAllEntrys = new ArrayList<>(8);
        List<DynamicObject> inOrRecDeductEntrys = new ArrayList<>(8);
        //区分扣款业务单据
        separateEntriesByType(entrydys, deductBills, deductEntrys, inOrRecAllEntrys, inOrRecDeductEntrys);
        BigDecimal inOrRecActTotalAmount = inOrRecAllEntrys.stream().map(e -> e.getBigDecimal("actchecktaxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal deductActTotalAmount = deductEntrys.stream().map(e -> e.getBigDecimal("actchecktaxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Same header totals as the model overload, set directly on the invoice object.
        invoiceObj.set("insumtaxamount", inOrRecActTotalAmount);
        invoiceObj.set("deductsumtaxamount", deductActTotalAmount);
        //计算页面上的 本次扣款
        Map<String, BigDecimal> calDeductionTaxAmount = calDeductionTaxAmount(invoiceObj, deductEntrys,
                inOrRecDeductEntrys);
        String taxType = invoiceObj.getString("taxtype");
        //计算扣款后结果
        Map<String, Map<String, Object>> calAfterDeductionTaxAmount = calAfterDeductionTaxAmount(invoiceObj,
                inOrRecDeductEntrys, calDeductionTaxAmount, taxType);
        CurrencyUtils.getAmtPrecision(invoiceObj);
        for (DynamicObject entrydy : entrydys) {
            String srcentryid = entrydy.getString("srcentryid1");

            BigDecimal deductionAmount = calDeductionTaxAmount.getOrDefault(srcentryid, BigDecimal.ZERO);
            Map<String, Object> afterDeductionParam = calAfterDeductionTaxAmount.get(srcentryid);
            // The after-deduction fields are written for every computed row, even with a zero
            // deduction.
            if (!CollectionUtils.isEmpty(afterDeductionParam)) {
                Object afterdeductdiscounttype = afterDeductionParam.getOrDefault("afterdeductdiscounttype",
                        DiscountTypeEnum.NULL.getVal());
                entrydy.set("afterdeductdiscounttype", afterdeductdiscounttype);

                Object afterdeductdctrate = afterDeductionParam.getOrDefault("afterdeductdctrate", BigDecimal.ZERO);
                entrydy.set("afterdeductdctrate", afterdeductdctrate);

                Object afterdeductdctamount = afterDeductionParam.getOrDefault("afterdeductdctamount",
                        BigDecimal.ZERO);
                entrydy.set("afterdeductdctamount", afterdeductdctamount);

                Object afterdeducttax = afterDeductionParam.getOrDefault("afterdeducttax", BigDecimal.ZERO);
                entrydy.set("afterdeducttax", afterdeducttax);
                // 扣款后金额
                Object afterdeductamount = afterDeductionParam.getOrDefault("afterdeductamount", BigDecimal.ZERO);
                entrydy.set("afterdeductamount", afterdeductamount);

                Object afterdeducttaxamount = afterDeductionParam.getOrDefault("afterdeducttaxamount",
                        BigDecimal.ZERO);
                entrydy.set("afterdeducttaxamount", afterdeducttaxamount);
            }
            entrydy.set("deductamount", deductionAmount);
        }
    }

    /**
     * 计算本次扣款进制扣款后数据
     *
     * @param invoiceObj              发票对象
     * @param inOrRecEntrys           可扣款入库单或签收记录明细
     * @param calDeductionTaxAmount   <明细行srcentryid,本次扣款>
     * @param taxType                 价税类型

     */
    private static Map<String, Map<String, Object>> calAfterDeductionTaxAmount(DynamicObject invoiceObj,
                                                                               List<DynamicObject> inOrRecEntrys, Map<String, BigDecimal> calDeductionTaxAmount,
                                                                               String taxType) {
        // The result maps srcentryid1 to the six after-deduction field values for each deductible
        // row.
        Map<String, Map<String, Object>> calAfterDeduction = new HashMap<>(8);
        int amtPrecision = CurrencyUtils.getAmtPrecision(invoiceObj);
        // getScale adds two digits, so an amount precision of 2 gives an intermediate scale of 4.
        // Final values are rounded back to amtPrecision with HALF_UP.
        int amtScale = getScale(amtPrecision);
        int pricePrecision = CurrencyUtils.getPircePrecision(invoiceObj);
        int priceScale = getScale(pricePrecision);
        for (DynamicObject entrydy : inOrRecEntrys) {
            Map<String, Object> afterDeductionTaxAmount = new HashMap<>(8);
            // If two rows share a srcentryid1, the later row's results replace the earlier ones
            // here, and both rows then receive the same values at write-back.
            String srcentryid = entrydy.getString("srcentryid1");
            BigDecimal deductionAmount = calDeductionTaxAmount.getOrDefault(srcentryid, BigDecimal.ZERO);
            String discounttype = entrydy.getString("discounttype1");
            BigDecimal qty = entrydy.getBigDecimal("qty1");
            BigDecimal actchecktaxamount = entrydy.getBigDecimal("actchecktaxamount");
            BigDecimal actcheckamount = entrydy.getBigDecimal("actcheckamount");
            BigDecimal actchecktaxprice = entrydy.getBigDecimal("actchecktaxprice");
            BigDecimal actcheckprice = entrydy.getBigDecimal("actcheckprice");
            BigDecimal taxRate = entrydy.getBigDecimal("taxrate1");
            BigDecimal discountRate = entrydy.getBigDecimal("dctrate1");
            boolean inputamount = invoiceObj.getBoolean("inputamount");
            // A blank discount type becomes DISRATE only for the after-deduction type and rate.
            // The original, possibly blank, discounttype still drives the price and
            // discount-amount calls below.
            String afterdeductdiscounttype = StringUtils.isNotBlank(discounttype) ? discounttype :
                    DiscountTypeEnum.DISRATE.getVal();
            afterDeductionTaxAmount.put("afterdeductdiscounttype", afterdeductdiscounttype);
            // When the invoice is in amount-entry mode, the net prices are derived again from the
            // entered amounts and quantity instead of taken from the row.
            if (inputamount) {
                // 录入金额 重新计算 含税净单价 和 单价
                actchecktaxprice = CalculateUtils.calTaxPriceNoScale(discounttype, actchecktaxamount, qty, discountRate,
                        priceScale);
                actcheckprice = CalculateUtils.calPriceNoScale(discounttype, actcheckamount, qty, discountRate,
                        priceScale);
            }
            //扣款前折扣金额
            BigDecimal discountAmount = CalculateUtils.calDiscountAmountByPercentNoScale(discounttype, discountRate,
                    qty, actchecktaxprice, taxType, taxRate, amtScale);
            // The discount amount before deduction is rounded to currency precision so the
            // subtraction below works on displayed values.
            discountAmount = discountAmount.setScale(amtPrecision, RoundingMode.HALF_UP);
            // 扣款后折扣金额
            BigDecimal afterdeductdctamount = discountAmount.subtract(deductionAmount);
            afterDeductionTaxAmount.put("afterdeductdctamount", afterdeductdctamount);
            Boolean containTax = isContainTax(taxType);
            if (containTax) {
                // 扣款后含税金额
                BigDecimal afterdeducttaxamount = actchecktaxamount.add(deductionAmount);
                afterDeductionTaxAmount.put("afterdeducttaxamount", afterdeducttaxamount);

                // 扣款后税额
                BigDecimal afterdeducttax;
                // Only TAXSEXPRICE_INTAX uses the exclusive-price tax routine. The other
                // tax-inclusive type uses calTax.
                if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {
                    afterdeducttax = CalculateUtils.calTaxWhenPriceExludeTax(afterdeducttaxamount, taxRate, amtScale);
                } else {
                    afterdeducttax = CalculateUtils.calTax(afterdeducttaxamount, taxRate, amtScale);
                }
                afterdeducttax = afterdeducttax.setScale(amtPrecision, RoundingMode.HALF_UP);
                afterDeductionTaxAmount.put("afterdeducttax", afterdeducttax);

                // 扣款后金额
                BigDecimal afterdeductamount = afterdeducttaxamount.subtract(afterdeducttax);
                afterDeductionTaxAmount.put("afterdeductamount", afterdeductamount);

                // 扣款后折扣率
                BigDecimal afterdeductdctrate = CalculateUtils.calDiscountByPercent(afterdeductdiscounttype,
                        afterdeductdctamount, qty, actchecktaxprice, priceScale);
                afterDeductionTaxAmount.put("afterdeductdctrate", afterdeductdctrate);

            } else {
                // 扣款后折扣率
                BigDecimal afterdeductdctrate = CalculateUtils.calDiscountByPercentByExTax(afterdeductdiscounttype,
                        afterdeductdctamount, qty, actchecktaxprice, taxRate, priceScale);
                afterDeductionTaxAmount.put("afterdeductdctrate", afterdeductdctrate);
                // 扣款后金额
                BigDecimal afterdeductamount = CalculateUtils.calTaxAmountByDiscountPercent(afterdeductdiscounttype, qty, actcheckprice, afterdeductdctrate,
                        amtScale);
                afterdeductamount = afterdeductamount.setScale(amtPrecision, RoundingMode.HALF_UP);
                afterDeductionTaxAmount.put("afterdeductamount", afterdeductamount);
                // 扣款后税额
                BigDecimal afterdeducttax = CalculateUtils.calTaxNoScale(afterdeductamount, taxRate, amtScale);
                afterdeducttax = afterdeducttax.setScale(amtPrecision, RoundingMode.HALF_UP);
                afterDeductionTaxAmount.put("afterdeducttax", afterdeducttax);
                // 扣款后含税金额
                BigDecimal afterdeducttaxamount = afterdeductamount.add(afterdeducttax);
                afterDeductionTaxAmount.put("afterdeducttaxamount", afterdeducttaxamount);
            }
            // Rows with a zero deduction are still stored, which makes the callers overwrite their
            // after-deduction fields.
            calAfterDeduction.put(srcentryid, afterDeductionTaxAmount);
        }
        return calAfterDeduction;
    }

    /**
     * 计算本次扣款(前端重新计算后进入此方法)
     *
     * @param invoiceObj    发票对象
     * @param deductEntrys  扣款业务类型单据行
     * @param inOrRecEntrys 可扣款入库单或签收记录明细
     * @return Map<String, BigDecimal> <明细行srcentryid,本次扣款>
     */
    public static Map<String, BigDecimal> calDeductionTaxAmount(DynamicObject invoiceObj,
                                                                List<DynamicObject> deductEntrys,
                                                                List<DynamicObject> inOrRecEntrys) {
        // The result maps the srcentryid1 of each deductible row to its share of the deductions,
        // rounded to amount precision.
        Map<String, BigDecimal> deductTaxAmountBySrcEntryid = new HashMap<>(8);
        int amtPrecision = CurrencyUtils.getAmtPrecision(invoiceObj);
        int amtScale = getScale(amtPrecision);
        // With no deduction rows, every deductible row still gets an explicit zero, so the caller
        // computes after-deduction values for all of them.
        if (deductEntrys.isEmpty()) {
            // 扣款为空时，赋默认值0
            for (DynamicObject entrydy : inOrRecEntrys) {
                String srcentryid = entrydy.getString("srcentryid1");
                deductTaxAmountBySrcEntryid.put(srcentryid, BigDecimal.ZERO);
            }
            return deductTaxAmountBySrcEntryid;
        }

        // 有关联订单行ID的扣款金额集合<采购订单行ID1，含税金额>
        Map<String, BigDecimal> mapdeductByPoEntryid = new HashMap<>(8);
        // 无关联订单 有物料的扣款金额集合,金额汇总后，再按照原逻辑分摊到行，故将key为物料id时，改为ID
        Map<Long, BigDecimal> mapdeductByMaterialId = new HashMap<>(8);
        // 无关联订单 无物料的扣款金额
        BigDecimal noPoNoMaterialDeductTaxAmount = BigDecimal.ZERO;
        // 可扣款入库单或签收记录明细<poentryid, 可扣款梳理>管控是否关联订单
        // 可扣款入库单或签收记录明细<materialid, 可扣款梳理>管控是否关联物料
        // 扣款与可扣款的 分摊金额
        Map<String, List<DynamicObject>> poEntryIdMap = inOrRecEntrys.stream()
                .filter(entry -> StringUtils.isNotEmpty(entry.getString("poentryid1")))
                .collect(Collectors.groupingBy(entry -> entry.getString("poentryid1")));
        // Rows whose material id is 0 are left out, so they can only take a share from the
        // whole-invoice pool. A deductible row can appear in both this map and the purchase-order
        // map.
        Map<Long, List<DynamicObject>> materialIdMap = inOrRecEntrys.stream()
                .filter(
                        entry -> PurCheckMappingUtils.getMaterialId(entry, "1") != 0)
                .collect(Collectors.groupingBy(
                        entry -> PurCheckMappingUtils.getMaterialId(entry, "1")));
        // Each deduction row goes to exactly one pool, in priority order: a matching
        // purchase-order row, else a matching material, else the whole-invoice pool. For example,
        // a deduction with poentryid P and material M goes to P only if some deductible row has
        // poentryid P; otherwise it goes to M if a deductible row has M.
        for (DynamicObject entrydy : deductEntrys) {
            BigDecimal actchecktaxamount = entrydy.getBigDecimal("actchecktaxamount");
            String poentryid = entrydy.getString("poentryid1");
            long materialId = PurCheckMappingUtils.getMaterialId(entrydy, "1");
            // A poentryid that matches no deductible row does not count, so such a deduction falls
            // through to the material check.
            if (StringUtils.isNotEmpty(poentryid) && poEntryIdMap.get(poentryid) != null) {
                // 关联订单行分推
                mapdeductByPoEntryid.put(poentryid, mapdeductByPoEntryid.computeIfAbsent(poentryid, k -> BigDecimal.ZERO).add(actchecktaxamount));
            } else if (materialId != 0 && materialIdMap.get(materialId) != null) {
                //无关联订单 关联物料 和可扣款单物料对应的分推
                mapdeductByMaterialId.put(materialId, mapdeductByMaterialId.computeIfAbsent(materialId, k -> BigDecimal.ZERO).add(actchecktaxamount));
            } else {
                // 无关联订单 无关联物料 按照可扣款单整单分摊
                noPoNoMaterialDeductTaxAmount = noPoNoMaterialDeductTaxAmount.add(actchecktaxamount);
            }
        }
        //有关联订单行的按照扣款金额分摊到源单上,按照建议精度保留
        Map<String, BigDecimal> inTaxAmountByPoentryidMap = new HashMap<>(8);
        // Each purchase-order row's summed deduction is spread only over the deductible rows that
        // carry the same poentryid1.
        for (Map.Entry<String, BigDecimal> entrySet : mapdeductByPoEntryid.entrySet()) {
            String poentryId = entrySet.getKey();
            BigDecimal deductTaxAmountTotal = entrySet.getValue();
            List<DynamicObject> poentryidEntrys = poEntryIdMap.get(poentryId);
            // 木桶算法分摊 最后一条明细 = 总扣款金额 - 前面明细本次扣款总合 ；其余明细 = 当前明细本次含税金 /  可扣款+合计本次扣款含税金额 * 扣款金额
            calDeductTaxAmountBySrcEntryId(inTaxAmountByPoentryidMap, deductTaxAmountTotal, poentryidEntrys, amtScale,
                    amtPrecision);
        }
        // 无关联订单 关联物料的按照扣款金额分摊到源单上
        Map<String, BigDecimal> inTaxAmountByMaterialIdMap = new HashMap<>(8);
        // Each material's summed deduction is spread only over the deductible rows with that
        // material id.
        for (Map.Entry<Long, BigDecimal> entrySet : mapdeductByMaterialId.entrySet()) {
            Long materialId = entrySet.getKey();
            BigDecimal deductTaxAmountTotal = entrySet.getValue();
            List<DynamicObject> materialIdEntrys = materialIdMap.get(materialId);
            calDeductTaxAmountBySrcEntryId(inTaxAmountByMaterialIdMap, deductTaxAmountTotal, materialIdEntrys, amtScale,
                    amtPrecision);
        }
        // 无关联订单 无关联物料的按照整单可扣款源单分摊
        Map<String, BigDecimal> inTaxAmountByAllMap = new HashMap<>(8);
        // This runs even when the pool is zero, giving each deductible row a zero entry, so every
        // deductible srcentryid1 ends up with a key. With no deductible rows the split loop does
        // nothing.
        calDeductTaxAmountBySrcEntryId(inTaxAmountByAllMap, noPoNoMaterialDeductTaxAmount, inOrRecEntrys, amtScale,
                amtPrecision);
        //三种规则分摊到源单上的值统计到一个map
        mergeAndSumMaps(inTaxAmountByPoentryidMap, inTaxAmountByMaterialIdMap, inTaxAmountByAllMap,
                deductTaxAmountBySrcEntryid);
        return deductTaxAmountBySrcEntryid;
    }


    /**
     * 木桶算法分摊扣款
     * 按照可扣金额比例（明细行/总记录） 除最后一号行（扣款总额- 分摊额度）
     *
     * @param resultMap                  分摊结果
     * @param deductTaxAmountTotal       扣款金额
     * @param entrys                     参与分摊的明细行
     */
    private static void calDeductTaxAmountBySrcEntryId(Map<String, BigDecimal> resultMap,
                                                       BigDecimal deductTaxAmountTotal, List<DynamicObject> entrys, int amtScale, int amtPrecision) {
        // The base is the group's own total. Groups come from rows with a positive
        // actchecktaxamount, so a non-empty group normally has a positive total.
        BigDecimal totalAmount = entrys.stream().map(e -> e.getBigDecimal("actchecktaxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // The last row takes the remainder so the shares add up exactly to the group total. For
        // example, 10.00 over three equal rows at scale 4 gives a ratio of 0.3333, so the first
        // two rows get 3.33 each and the last gets 10.00 - 6.66 = 3.34.
        int lastIndex = entrys.size() - 1;
        Map<String, BigDecimal> shareBySrcEntryId = new HashMap<>(8);
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entrydy = entrys.get(i);
            String srcentryid = entrydy.getString("srcentryid1");
            BigDecimal deductTaxAmount = BigDecimal.ZERO;
            BigDecimal actchecktaxamount = entrydy.getBigDecimal("actchecktaxamount");
            // The sum covers every share given so far in this group, including accumulated shares
            // of repeated srcentryid1 values.
            if (i == lastIndex) {
                Collection<BigDecimal> values = shareBySrcEntryId.values();
                BigDecimal sum = values.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                deductTaxAmount = deductTaxAmountTotal.subtract(sum);
            } else if (totalAmount.signum() != 0) {
                // The ratio is rounded to amtScale before multiplying, and the product is rounded
                // again to amtPrecision.
                deductTaxAmount = deductTaxAmountTotal.multiply(actchecktaxamount.divide(totalAmount,
                        amtScale, RoundingMode.HALF_UP));
                deductTaxAmount = deductTaxAmount.setScale(amtPrecision, RoundingMode.HALF_UP);
            }
            // Rows that repeat a srcentryid1 within the group have their shares added together
            // rather than replaced.
            shareBySrcEntryId.put(srcentryid, shareBySrcEntryId.computeIfAbsent(srcentryid,
                    k -> BigDecimal.ZERO).add(deductTaxAmount));
        }
        // 累加map值
        BinaryOperator<BigDecimal> sumOperator = (a, b) -> a.add(b);
        // merge adds to any value already in resultMap, so repeated calls for different groups
        // accumulate into one map.
        shareBySrcEntryId.forEach(
                (key, value) -> resultMap.merge(key, value, sumOperator));
    }

    /**
     * 将map 中的 所有分摊额度累加到一个map返回
     */
    private static void mergeAndSumMaps(Map<String, BigDecimal> inTaxAmountByPoentryidMap,
                                        Map<String, BigDecimal> inTaxAmountByMaterialIdMap,
                                        Map<String, BigDecimal> inTaxAmountByAllMap,
                                        Map<String, BigDecimal> deductTaxAmountBySrcEntryid) {
        // 累加map值
        BinaryOperator<BigDecimal> sumOperator = (a, b) -> a.add(b);
        // A row can receive shares from all three pools, and these are added. For example, 5.00
        // from its purchase-order row plus 2.00 from the whole-invoice pool gives 7.00.
        inTaxAmountByPoentryidMap.forEach(
                (key, value) -> deductTaxAmountBySrcEntryid.merge(key, value, sumOperator));
        inTaxAmountByMaterialIdMap.forEach(
                (key, value) -> deductTaxAmountBySrcEntryid.merge(key, value, sumOperator));
        inTaxAmountByAllMap.forEach((key, value) -> deductTaxAmountBySrcEntryid.merge(key, value, sumOperator));
    }

    /**
     * 勾稽类型 区分扣款单据 和可扣款单据 以及分别整理含税金额
     *
     * @param entrydys         行集合
     * @param deductBills      扣款源单标识
     * @param deductEntrys     扣款单集合
     * @param inOrRecAllEntrys 所有可扣钱的单据
     * @param inOrRecEntrys    可扣款金额单据
     */
    private static void separateEntriesByType(DynamicObjectCollection entrydys, Set<String> deductBills,
                                              List<DynamicObject> deductEntrys, List<DynamicObject> inOrRecAllEntrys,
                                              List<DynamicObject> inOrRecEntrys) {
        // Every row lands in exactly one of deductEntrys or inOrRecAllEntrys.
        for (DynamicObject entrydy : entrydys) {
            String srcbilltype = entrydy.getString("srcbilltype1");
            // Membership is an exact string match on srcbilltype1.
            if (deductBills.contains(srcbilltype)) {
                deductEntrys.add(entrydy);
            } else {
                BigDecimal actchecktaxamount = entrydy.getBigDecimal("actchecktaxamount");
                //业务含义“本次扣款”的扣款金额只分摊在未扣款完的可扣款行上。扣款金额大于0的算作未扣款完的,
                if (actchecktaxamount.signum() > 0) {
                    inOrRecEntrys.add(entrydy);
                }
                // Non-positive rows are still counted here, so they contribute to the deductible
                // total shown on the header.
                inOrRecAllEntrys.add(entrydy);
            }
        }
    }

    /**
     * 判断价税类型是否含税
     *
     * @return boolean
     */
    private static boolean isContainTax(String taxType) {
        // Only these two tax types count as tax-inclusive. Any other value, including null,
        // selects the other branch.
        return TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)
                || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType);
    }

    /**
     * Adds two guard digits to a precision for intermediate division and calculation before the
     * final rounding.
     */
    private static int getScale(int scale) {
        return scale + 2;
    }
}
