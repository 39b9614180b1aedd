/*
 * Checks PurInvoiceUtil.checkGoodsLineQuantity on purchase invoices built in the in-memory store.
 * Each invoice gets a freshly saved line type and one entry row per tax amount, and is reloaded
 * before use. Every invoice in a call goes into one check, and the outcome is read from the cancel
 * flag and message of the returned BeforeOperationArgs.
 */
package kd.scm.common.util.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A goods invoice whose total is not positive is rejected; other invoices pass. */
class PurInvoiceUtilTest {

    @BeforeEach
    void reset() {
        // Runs before every test, so each test starts from a reset store and does not see line
        // types or invoices saved by another test.
        MemoryStore.reset();
    }

    private static DynamicObject save(DynamicObject obj) {
        // Saves a one-element array and returns the object SaveServiceHelper gives back, not the
        // argument.
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[] { obj })[0];
    }

    /**
     * Saves a new line type numbered lineType on every call, even when the number repeats. It then
     * adds one entryentity1 row per amount, all pointing to that type. For example, invoice("060",
     * 50, -20) gives two rows whose tax amounts total 30.
     */
    private static DynamicObject invoice(String lineType, int... taxAmounts) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_linetype");
        type.set("number", lineType);
        type = save(type);
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("pur_invoice");
        for (int taxAmount : taxAmounts) {
            DynamicObject row = invoice.getDynamicObjectCollection("entryentity1").addNew();
            row.set("linetype1", type);
            row.set("taxamount1", new BigDecimal(taxAmount));
        }
        // Reloads by primary key, so the check sees the stored invoice, with linetype1 read back
        // from the store.
        return BusinessDataServiceHelper.loadSingle(save(invoice).getPkValue(), "pur_invoice");
    }

    /**
     * Passes all invoices in one call on fresh args, so one failing invoice cancels the whole
     * batch.
     */
    private static BeforeOperationArgs check(DynamicObject... invoices) {
        BeforeOperationArgs args = new BeforeOperationArgs();
        PurInvoiceUtil.checkGoodsLineQuantity(args, invoices);
        return args;
    }

    @Test
    void goodsInvoiceWithoutPositiveTotalIsCancelled() {
        // The first invoice totals 50 - 20 = 30 and the second 100 - 100 = 0. Zero is not
        // positive, so the batch is expected to be cancelled with the fixed message below.
        BeforeOperationArgs args = check(invoice("060", 50, -20), invoice("060", 100, -100));
        assertTrue(args.isCancel());
        assertEquals("商品类采购的开票明细行，总价税合计必须大于0。", args.getCancelMessage());
    }

    @Test
    void otherLineTypesAndPositiveTotalsPass() {
        DynamicObject empty = BusinessDataServiceHelper.newDynamicObject("pur_invoice");
        // The line type 010 invoice totals -5 but is not line type 060. The unsaved empty invoice
        // has no rows. The 060 invoice totals 30. None of them is expected to cancel.
        assertFalse(check(invoice("060", 50, -20), invoice("010", -5), empty).isCancel());
    }
}
