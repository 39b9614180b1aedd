/*
 * Classifies a source bill type by whether it is in one of two fixed lists of entity keys:
 * purchase instock with returns, and purchase receipt with receipt returns. A null or unknown type
 * gives false.
 */
package kd.scm.common.util;

import java.util.Arrays;
import java.util.List;

/**
 * 核对来源单据类型
 */
public class CheckUtils {

    private static final List<String> PUR_INSTOCK = Arrays.asList("pur_instock", "scp_instock", "pur_return",
            "scp_return");

    private static final List<String> PUR_RECEIPT = Arrays.asList("pur_receipt", "scp_receipt",
            "pur_receipt_return", "scp_receipt_return");

    /**
     * 采购入库（含退料）
     */
    public static boolean isPurInstock(String billType) {
        return PUR_INSTOCK.contains(billType);
    }

    /**
     * 采购收货（含收货退货）
     */
    public static boolean isPurReciept(String billType) {
        return PUR_RECEIPT.contains(billType);
    }
}
