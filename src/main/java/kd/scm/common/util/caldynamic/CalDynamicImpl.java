/*
 * Recomputes bill amounts from row quantities, prices, discount settings and tax rates, reading
 * each row field through keys that start at the defaults and can be replaced by initField before
 * any calculation. Both getUnmatchTaxAmount and reCalBill branch on whether the tax type is one of
 * the two tax-inclusive values. Tax-inclusive types start from taxprice and treat the discounted
 * result as the tax-inclusive total. Other types start from price and add the tax on top.
 * CalculateUtils does the discount and tax arithmetic, while the quantity pro-rating and the
 * rounding of the undiscounted gross happen here.
 */
package kd.scm.common.util.caldynamic;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.CurrencyUtils;
import kd.scm.common.util.cal.CalculateUtils;

/**
 * 金额计算: the row fields read are set by initField (defaults: qty, discounttype, dctrate, taxrate,
 * taxprice, price, unmatchqty).
 */
public class CalDynamicImpl implements ICalDynamic {

    /**
     * The key fields are instance state, so after initField every later call on this instance
     * reads the new keys; createCal returns an instance with these defaults.
     */
    private String qtyKey = "qty";
    private String discountTypeKey = "discounttype";
    private String dctRateKey = "dctrate";
    private String taxRateKey = "taxrate";
    private String taxPriceKey = "taxprice";
    private String priceKey = "price";
    private String unmatchQtyKey = "unmatchqty";

    /**
     * Replaces all seven keys at once, so a caller that needs only one key changed must still pass
     * the other six.
     */
    public void initField(String qtyKey, String discountTypeKey, String dctRateKey, String taxRateKey,
                          String taxPriceKey, String priceKey, String unmatchQtyKey) {
        this.qtyKey = qtyKey;
        this.discountTypeKey = discountTypeKey;
        this.dctRateKey = dctRateKey;
        this.taxRateKey = taxRateKey;
        this.taxPriceKey = taxPriceKey;
        this.priceKey = priceKey;
        this.unmatchQtyKey = unmatchQtyKey;
    }

    /**
     * 未匹配数量的价税合计. Type "amount" (amounts entered): the row's share of its amounts; otherwise
     * from the prices. Tax-exclusive tax types add the tax to the tax-exclusive amount.
     */
    public BigDecimal getUnmatchTaxAmount(DynamicObject row, int amtScale, int priceScale, String taxType,
                                          String type, BigDecimal taxAmount, BigDecimal amount) {
        BigDecimal qty = CommonUtil.getBigDecimalPro(row.get(qtyKey));
        BigDecimal unmatchQty = CommonUtil.getBigDecimalPro(row.get(unmatchQtyKey));
        // compareTo treats 10 and 10.00 as equal. A line with nothing matched yet returns the
        // passed taxAmount unchanged, neither recomputed nor rescaled.
        if (unmatchQty.compareTo(qty) == 0) {
            return taxAmount;
        }
        // Guards the division in the amount branch; with qty zero and unmatchqty non-zero, both
        // types return zero instead of computing anything.
        if (qty.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal taxRate = CommonUtil.getBigDecimalPro(row.get(taxRateKey));
        boolean taxInclusive = isTaxInclusive(taxType);
        BigDecimal unmatchAmount;
        // Pro-rates the entered amount by quantity, e.g. a tax-inclusive base of 113 with qty 10
        // and unmatchqty 4 gives 113*4/10 = 45.2 at amtScale, rounded half-up; a tax-exclusive
        // base gets its tax added below.
        if ("amount".equals(type)) {
            BigDecimal base = taxInclusive ? taxAmount : amount;
            unmatchAmount = base.multiply(unmatchQty).divide(qty, amtScale, RoundingMode.HALF_UP);
        } else {
            // The price is rounded to priceScale before the discount calculation, e.g. 1.2345 at
            // scale 2 becomes 1.23 first.
            BigDecimal price = CommonUtil.getBigDecimalPro(row.get(taxInclusive ? taxPriceKey : priceKey))
                    .setScale(priceScale, RoundingMode.HALF_UP);
            unmatchAmount = CalculateUtils.calTaxAmountByDiscountPercent(row.getString(discountTypeKey), unmatchQty,
                    price, CommonUtil.getBigDecimalPro(row.get(dctRateKey)), amtScale);
        }
        if (taxInclusive) {
            return unmatchAmount;
        }
        // For tax-exclusive types this adds the tax that calTaxNoScale derives from the unmatched
        // amount and rate, so both branches return a tax-inclusive figure.
        return unmatchAmount.add(CalculateUtils.calTaxNoScale(unmatchAmount, taxRate, amtScale));
    }

    /**
     * Recomputes each entry's taxamount, tax, amount and discountamount from qty, prices, discount and
     * tax rate under the bill's taxtype, and the bill's sumamount, sumtax and sumtaxamount.
     */
    @Override
    public void reCalBill(DynamicObject bill, String entryKey) {
        // Every entry amount uses the amount precision that CurrencyUtils takes from the bill.
        int amtPrecision = CurrencyUtils.getAmtPrecision(bill);
        String taxType = bill.getString("taxtype");
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumTax = BigDecimal.ZERO;
        // An empty entry collection leaves all three bill sums at zero.
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
            BigDecimal qty = entry.getBigDecimal(qtyKey);
            String discountType = entry.getString(discountTypeKey);
            BigDecimal dctRate = entry.getBigDecimal(dctRateKey);
            BigDecimal taxRate = entry.getBigDecimal(taxRateKey);
            BigDecimal taxAmount;
            BigDecimal tax;
            BigDecimal amount;
            BigDecimal discountAmount;
            // The tax is derived from the discounted total, TAXSEXPRICE_INTAX through
            // calTaxWhenPriceExludeTax and the other inclusive type through calTax, and amount is
            // the remainder, so amount plus tax equals taxamount exactly.
            if (isTaxInclusive(taxType)) {
                BigDecimal taxPrice = entry.getBigDecimal(taxPriceKey);
                taxAmount = CalculateUtils.calTaxAmountByDiscountPercent(discountType, qty, taxPrice, dctRate,
                        amtPrecision);
                tax = TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)
                        ? CalculateUtils.calTaxWhenPriceExludeTax(taxAmount, taxRate, amtPrecision)
                        : CalculateUtils.calTax(taxAmount, taxRate, amtPrecision);
                amount = taxAmount.subtract(tax);
                // The undiscounted gross is rounded half-up before the subtraction, e.g. qty 3 at
                // taxprice 10.005 with precision 2 gives 30.015, rounded to 30.02, minus
                // taxamount.
                discountAmount = scale(qty.multiply(taxPrice), amtPrecision).subtract(taxAmount);
            } else {
                BigDecimal price = entry.getBigDecimal(priceKey);
                amount = CalculateUtils.calTaxAmountByDiscountPercent(discountType, qty, price, dctRate,
                        amtPrecision);
                // Tax is computed on the discounted tax-exclusive amount, and taxamount is their
                // sum, again keeping amount plus tax equal to taxamount.
                tax = CalculateUtils.calTaxNoScale(amount, taxRate, amtPrecision);
                taxAmount = amount.add(tax);
                discountAmount = scale(qty.multiply(price), amtPrecision).subtract(amount);
            }
            entry.set("taxamount", taxAmount);
            entry.set("tax", tax);
            entry.set("amount", amount);
            entry.set("discountamount", discountAmount);
            // The sums add already-rounded entry values, so sumtaxamount equals the total of the
            // entries' taxamount with no extra rounding step.
            sumAmount = sumAmount.add(amount);
            sumTax = sumTax.add(tax);
        }
        bill.set("sumamount", sumAmount);
        bill.set("sumtax", sumTax);
        bill.set("sumtaxamount", sumAmount.add(sumTax));
    }

    private static BigDecimal scale(BigDecimal value, int scale) {
        return value.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * Only these two enum values count as tax-inclusive, so a null or any other taxtype takes the
     * tax-exclusive path.
     */
    private static boolean isTaxInclusive(String taxType) {
        return TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)
                || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType);
    }
}
