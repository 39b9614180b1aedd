/*
 * Price, discount and tax formulas on BigDecimal. Each ends in one rounded division through
 * divide, which returns zero at the requested scale when the divisor is zero. Discount terms apply
 * only for the DISRATE type, and other types give a zero discount. calPriceNoScale reuses the tax
 * price formula, and calTax reuses calTaxNoScale.
 */
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.scm.common.enums.DiscountTypeEnum;
import kd.scm.common.enums.TaxTypeEnum;

/**
 * 金额计算. Rates are percentages (13 = 13 %); only DISRATE applies a discount. "NoScale" methods
 * round to the given working scale only; the caller rounds to the currency precision.
 */
public class CalculateUtils {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * 含税单价 = 含税金额 / 数量 / (1 - 折扣率%)
     */
    public static BigDecimal calTaxPriceNoScale(String discountType, BigDecimal taxAmount, BigDecimal qty,
                                                BigDecimal discountRate, int scale) {
        // With DISRATE the quantity is first reduced by the discount. For amount 90, qty 10 and
        // rate 10, the divisor is 10*90/100 = 9 and the price is 10.00 at scale 2. A rate of 100
        // makes the divisor 0, so the result is 0.
        BigDecimal divisor = isDisRate(discountType) ? qty.multiply(HUNDRED.subtract(discountRate)).divide(HUNDRED)
                : qty;
        return divide(taxAmount, divisor, scale);
    }

    /**
     * 单价 = 金额 / 数量 / (1 - 折扣率%)
     */
    public static BigDecimal calPriceNoScale(String discountType, BigDecimal amount, BigDecimal qty,
                                             BigDecimal discountRate, int scale) {
        return calTaxPriceNoScale(discountType, amount, qty, discountRate, scale);
    }

    /**
     * 折扣额 = 数量 * 含税单价 * 折扣率%, on the tax-exclusive base (含税单价 / (1 + 税率%)) unless the
     * tax type enters amounts tax-inclusive.
     */
    public static BigDecimal calDiscountAmountByPercentNoScale(String discountType, BigDecimal discountRate,
                                                               BigDecimal qty, BigDecimal taxPrice, String taxType,
                                                               BigDecimal taxRate, int scale) {
        if (!isDisRate(discountType)) {
            return BigDecimal.ZERO;
        }
        // Example: qty 2, tax price 113, rate 10 and tax rate 13 give 2*113*10 = 2260. Divided by
        // 113 this is 20.00 on the tax-exclusive base, or 22.60 divided by 100 when amounts are
        // tax-inclusive.
        BigDecimal discount = qty.multiply(taxPrice).multiply(discountRate);
        if (isTaxInclusive(taxType)) {
            return divide(discount, HUNDRED, scale);
        }
        return divide(discount, HUNDRED.add(taxRate), scale);
    }

    /**
     * 价外税: 税额 = 含税金额 * 税率 / (100 + 税率)
     */
    public static BigDecimal calTaxWhenPriceExludeTax(BigDecimal taxAmount, BigDecimal taxRate, int scale) {
        // Example: 113 at 13 % gives 113*13/113 = 13.00.
        return divide(taxAmount.multiply(taxRate), HUNDRED.add(taxRate), scale);
    }

    /**
     * 价内税: 税额 = 含税金额 * 税率%
     */
    public static BigDecimal calTax(BigDecimal taxAmount, BigDecimal taxRate, int scale) {
        return calTaxNoScale(taxAmount, taxRate, scale);
    }

    /**
     * 折扣率 = 折扣额 / (数量 * 含税单价) * 100
     */
    public static BigDecimal calDiscountByPercent(String discountType, BigDecimal discountAmount, BigDecimal qty,
                                                  BigDecimal taxPrice, int scale) {
        if (!isDisRate(discountType)) {
            return BigDecimal.ZERO;
        }
        // Example: discount 22.60, qty 2 and tax price 113 give 2260/226 = 10.00. A zero quantity
        // or price gives 0.
        return divide(discountAmount.multiply(HUNDRED), qty.multiply(taxPrice), scale);
    }

    /**
     * 折扣率 on the tax-exclusive base = 折扣额 * (100 + 税率) / (数量 * 含税单价)
     */
    public static BigDecimal calDiscountByPercentByExTax(String discountType, BigDecimal discountAmount,
                                                         BigDecimal qty, BigDecimal taxPrice, BigDecimal taxRate,
                                                         int scale) {
        if (!isDisRate(discountType)) {
            return BigDecimal.ZERO;
        }
        // Inverts the tax-exclusive discount: for the same row, 20*113/226 = 10.00.
        return divide(discountAmount.multiply(HUNDRED.add(taxRate)), qty.multiply(taxPrice), scale);
    }

    /**
     * 折后金额 = 数量 * 单价 * (1 - 折扣率%)
     */
    public static BigDecimal calTaxAmountByDiscountPercent(String discountType, BigDecimal qty, BigDecimal price,
                                                           BigDecimal discountRate, int scale) {
        // Non-DISRATE types drop the rate, so the full undiscounted amount is returned.
        BigDecimal rate = isDisRate(discountType) ? discountRate : BigDecimal.ZERO;
        return calTaxAmountByDiscountPercent(qty, price, rate, scale);
    }

    /**
     * 折后含税金额 = 数量 * 含税单价 * (1 - 折扣率%)
     */
    public static BigDecimal calTaxAmountByDiscountPercent(BigDecimal qty, BigDecimal taxPrice,
                                                           BigDecimal discountRate, int scale) {
        // Example: qty 2, tax price 113 and rate 10 give 2*113*90/100 = 203.40.
        return divide(qty.multiply(taxPrice).multiply(HUNDRED.subtract(discountRate)), HUNDRED, scale);
    }

    /**
     * 税额 = 金额 * 税率%
     */
    public static BigDecimal calTaxNoScale(BigDecimal amount, BigDecimal taxRate, int scale) {
        // Example: 100 at 13 % gives 1300/100 = 13.00 at scale 2.
        return divide(amount.multiply(taxRate), HUNDRED, scale);
    }

    private static boolean isDisRate(String discountType) {
        return DiscountTypeEnum.DISRATE.getVal().equals(discountType);
    }

    private static boolean isTaxInclusive(String taxType) {
        // Both intax tax types count as tax-inclusive, which divides the discount by 100 instead
        // of 100 plus the tax rate.
        return TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)
                || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType);
    }

    /**
     * a / b at the scale, 0 when b is 0.
     */
    private static BigDecimal divide(BigDecimal a, BigDecimal b, int scale) {
        // The zero result is set to the requested scale without rounding, and other results round
        // HALF_UP, so 2/3 at scale 2 is 0.67.
        return b.signum() == 0 ? BigDecimal.ZERO.setScale(scale) : a.divide(b, scale, RoundingMode.HALF_UP);
    }
}
