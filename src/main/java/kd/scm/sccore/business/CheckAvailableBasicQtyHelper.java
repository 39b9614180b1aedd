/*
 * Fills businessdirect on detail rows in place and leaves rows that already hold a non-blank value
 * untouched.
 */
package kd.scm.sccore.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 对账明细的业务方向
 */
public class CheckAvailableBasicQtyHelper {

    /**
     * 没有业务方向的明细行（收货、退货、索赔）补上：退货类单据或负数量为 return，其余为 normal
     */
    public static void assembleDetailBusinessDirect(DynamicObjectCollection detailRows) {
        for (DynamicObject row : detailRows) {
            String direct = row.getString("businessdirect");
            if (direct != null && !direct.trim().isEmpty()) {
                continue;
            }
            String srcBillType = row.getString("srcbilltype");
            // For example, a pur_instock row with qty -2 becomes return, and a row with null qty
            // and no "return" in srcbilltype becomes normal.
            boolean isReturn = (srcBillType != null && srcBillType.contains("return"))
                    || (row.getBigDecimal("qty") != null && row.getBigDecimal("qty").signum() < 0);
            row.set("businessdirect", isReturn ? "return" : "normal");
        }
    }
}
