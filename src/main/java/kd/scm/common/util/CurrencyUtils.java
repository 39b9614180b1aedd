/*
 * Resolves the number of decimal places for amounts or prices on a row, and the suffix picks a
 * suffixed pair of field names.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 币别精度: the row's own amtprecision/priceprecision field when it has one, else its currency "curr".
 */
public class CurrencyUtils {

    private static final int DEFAULT_PRECISION = 2;

    public static int getAmtPrecision(DynamicObject obj) {
        return getPrecision(obj, "", "amtprecision");
    }

    public static int getAmtPrecision(DynamicObject obj, String suffix) {
        return getPrecision(obj, suffix, "amtprecision");
    }

    public static int getPircePrecision(DynamicObject obj) {
        return getPrecision(obj, "", "priceprecision");
    }

    public static int getPircePrecision(DynamicObject obj, String suffix) {
        return getPrecision(obj, suffix, "priceprecision");
    }

    /**
     * Example: key amtprecision with suffix 2 reads amtprecision2 if the row has it, else
     * curr2.amtprecision. The currency's own field is read without the suffix, and a row with no
     * curr field or an empty currency gives 2.
     */
    private static int getPrecision(DynamicObject obj, String suffix, String key) {
        if (obj.containsProperty(key + suffix)) {
            return obj.getInt(key + suffix);
        }
        DynamicObject curr = obj.containsProperty("curr" + suffix) ? obj.getDynamicObject("curr" + suffix) : null;
        return curr == null ? DEFAULT_PRECISION : curr.getInt(key);
    }
}
