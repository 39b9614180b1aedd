package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 公共方法
 */
public class CommonUtil {

    /**
     * A value as BigDecimal; null or blank gives 0.
     */
    public static BigDecimal getBigDecimalPro(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    /**
     * Converts a quantity of the material from one unit to another through its unit conversion
     * (bd_measureunitconv: 1 srcunit = numerator / denominator destunit), either way round, rounded to
     * the target unit's precision. The same unit, a missing unit or no conversion row keeps the quantity.
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
                                           DynamicObject destUnit) {
        if (material == null || srcUnit == null || destUnit == null || srcQty == null
                || srcUnit.getPkValue().equals(destUnit.getPkValue())) {
            return srcQty;
        }
        DynamicObject conv = getUnitConv(material, srcUnit, destUnit);
        if (conv != null) {
            return srcQty.multiply(conv.getBigDecimal("numerator"))
                    .divide(conv.getBigDecimal("denominator"), destUnit.getInt("precision"), RoundingMode.HALF_UP);
        }
        conv = getUnitConv(material, destUnit, srcUnit);
        if (conv != null) {
            return srcQty.multiply(conv.getBigDecimal("denominator"))
                    .divide(conv.getBigDecimal("numerator"), destUnit.getInt("precision"), RoundingMode.HALF_UP);
        }
        return srcQty;
    }

    private static DynamicObject getUnitConv(DynamicObject material, DynamicObject srcUnit, DynamicObject destUnit) {
        return QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator",
                new QFilter[] { new QFilter("material", "=", material.getPkValue()),
                        new QFilter("srcunit", "=", srcUnit.getPkValue()),
                        new QFilter("destunit", "=", destUnit.getPkValue()) });
    }

    /**
     * A number suffix from the date, e.g. 20240105143001.
     */
    public static String getBillnoByDate(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
    }

    public static String objs2str(Object[] objs) {
        return Arrays.toString(objs);
    }
}
