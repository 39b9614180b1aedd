/*
 * Cancels the operation when an invoice whose first detail row has line type number 060 has a
 * summed taxamount1 of zero or less.
 */
package kd.scm.common.util.invoice;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class PurInvoiceUtil {

    public static void checkGoodsLineQuantity(BeforeOperationArgs e, DynamicObject[] objs) {
        for (DynamicObject obj:objs) {
            DynamicObjectCollection entryentity1 = obj.getDynamicObjectCollection("entryentity1");
            // Invoices with no detail rows are skipped.
            if(null==entryentity1 || entryentity1.size()==0) {
                continue;
            }
            // Only the first row's line type decides whether the whole invoice is checked.
            String linetype=entryentity1.get(0).getString("linetype1.number");
            if("060".equals(linetype)){
                BigDecimal taxAmount = BigDecimal.ZERO;
                for (DynamicObject row:entryentity1) {
                    BigDecimal rowTaxAmount=row.getBigDecimal("taxamount1");
                    taxAmount=taxAmount.add(rowTaxAmount);
                }
                if(taxAmount.compareTo(BigDecimal.ZERO)<=0){
                    e.cancel = true;
                    e.setCancelMessage(ResManager.loadKDString("商品类采购的开票明细行，总价税合计必须大于0。","PurInvoiceUtil_0","scm-sccore-common", new Object[0]));
                    // Returns on the first failing invoice, so later invoices are not examined.
                    return;
                }
            }

        }

    }
}
