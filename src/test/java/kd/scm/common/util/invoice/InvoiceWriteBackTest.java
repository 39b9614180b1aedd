/*
 * Saves a pur_instock bill with three entries (qty 20, 5 already invoiced), a pur_claim at 120 of
 * which 100 is invoiced, and a pur_order with line P1. It then builds pur_invoice bills whose rows
 * point at these bills and checks what RelateInvoiceWriteBackUtil and ScpWriteBackUtil write back.
 * Each assertion reloads the bill from the store, so it sees only saved values.
 */
package kd.scm.common.util.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Invoiced quantities and amounts written back by RelateInvoiceWriteBackUtil and ScpWriteBackUtil. */
public class InvoiceWriteBackTest {

    private DynamicObject instock;
    private DynamicObject claim;
    private DynamicObject order;

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        instock = BusinessDataServiceHelper.newDynamicObject("pur_instock");
        instock.set("billno", "IN-1");
        for (int i = 0; i < 3; i++) {
            DynamicObject e = instock.getDynamicObjectCollection("materialentry").addNew();
            e.set("qty", new BigDecimal(20));
            e.set("suminvoiceqty", new BigDecimal(5));
        }
        claim = BusinessDataServiceHelper.newDynamicObject("pur_claim");
        claim.set("billno", "CL-1");
        claim.set("sumtaxamount", new BigDecimal(120));
        claim.set("invsumtaxamount", new BigDecimal(100));
        DynamicObject ce = claim.getDynamicObjectCollection("materialentry").addNew();
        ce.set("claimtaxamount", new BigDecimal(120));
        ce.set("invoicetaxamount", new BigDecimal(100));
        order = BusinessDataServiceHelper.newDynamicObject("pur_order");
        order.set("billno", "PO-1");
        order.getDynamicObjectCollection("materialentry").addNew().set("poentryid", "P1");
        SaveServiceHelper.save(new DynamicObject[] { instock, claim, order });
    }

    private String entryId(DynamicObject bill, int row) {
        return bill.getDynamicObjectCollection("materialentry").get(row).getString("id");
    }

    /**
     * Each row array holds order entry id, source bill type, source entry id, tax amount and
     * quantity, with an optional sixth item for the source bill id. Without that item, srcbillid1
     * is an empty string.
     */
    private DynamicObject invoice(Object[][] rows) {
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("pur_invoice");
        inv.set("billno", "INV-1");
        for (Object[] r : rows) {
            DynamicObject e = inv.getDynamicObjectCollection("entryentity1").addNew();
            e.set("poentryid1", r[0]);
            e.set("srcbilltype1", r[1]);
            e.set("srcentryid1", r[2]);
            e.set("actchecktaxamount", new BigDecimal(r[3].toString()));
            e.set("qty1", new BigDecimal(r[4].toString()));
            e.set("srcbillid1", r.length > 5 ? r[5] : "");
        }
        SaveServiceHelper.save(new DynamicObject[] { inv });
        return inv;
    }

    private BigDecimal entryValue(DynamicObject bill, int row, String field) {
        // Reloads by the bill's own entity name, so the values read are the ones the utilities
        // saved, not the in-memory copy.
        DynamicObject b = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
        return b.getDynamicObjectCollection("materialentry").get(row).getBigDecimal(field);
    }

    /**
     * Numeric comparison, so 15 and 15.00 count as equal.
     */
    private static void eq(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "expected " + expected + " got " + actual);
    }

    // Instock qty summed per entry, claim amount (row found by srcbillid1) capped at the bill amount; delete reverses.
    @Test
    void relateInvoiceWriteBackAddsAndDeletes() {
        String claimId = claim.getString("id");
        DynamicObject inv = invoice(new Object[][] { { "", "pur_instock", entryId(instock, 0), 0, 4 },
                { "", "pur_instock", entryId(instock, 0), 0, 6 },
                { "", "pur_claim", entryId(claim, 0), -50, 0, claimId } });
        RelateInvoiceWriteBackUtil.writeBackInvoiceAmtAndQty(Collections.singletonList(inv), true, "from_invoice_op");
        // 4 + 6 are added to the 5 already invoiced, giving 15.
        eq("15", entryValue(instock, 0, "suminvoiceqty"));
        // 100 + 50 would be 150, which is over the claim's 120, so the head and the entry stop at
        // 120.
        eq("120", BusinessDataServiceHelper.loadSingle(claim.getPkValue(), "pur_claim").getBigDecimal("invsumtaxamount"));
        eq("120", entryValue(claim, 0, "invoicetaxamount"));

        // false reverses the same rows.
        RelateInvoiceWriteBackUtil.writeBackInvoiceAmtAndQty(Collections.singletonList(inv), false, "from_invoice_op");
        eq("5", entryValue(instock, 0, "suminvoiceqty"));
        // The reversal takes the full 50 off the capped 120, giving 70.
        eq("70", BusinessDataServiceHelper.loadSingle(claim.getPkValue(), "pur_claim").getBigDecimal("invsumtaxamount"));
        eq("70", entryValue(claim, 0, "invoicetaxamount"));
    }

    // A row over the bill qty is skipped, not capped; a row that already has an inspection bill is not written from the invoice.
    @Test
    void relateInvoiceSkipsOverQtyAndCheckedRows() {
        // An inspection bill that already covers instock entry 1 (qty 3) and the claim (−30).
        DynamicObject check = BusinessDataServiceHelper.newDynamicObject("pur_check");
        DynamicObject ie = check.getDynamicObjectCollection("materialentry").addNew();
        ie.set("srcbilltype", "pur_instock");
        ie.set("srcentryid", entryId(instock, 1));
        ie.set("qty", new BigDecimal(3));
        DynamicObject ce = check.getDynamicObjectCollection("materialentry").addNew();
        ce.set("srcbilltype", "pur_claim");
        ce.set("srcentryid", entryId(claim, 0));
        ce.set("srcbillid", claim.getString("id"));
        ce.set("actchecktaxamount", new BigDecimal(-30));
        SaveServiceHelper.save(new DynamicObject[] { check });
        // Entry 0 would reach 5 + 16 = 21, over its qty of 20. Entry 1 is on the inspection bill.
        // Entry 2 goes to 5 + 3 = 8.
        DynamicObject inv = invoice(new Object[][] { { "", "pur_instock", entryId(instock, 0), 0, 16 },
                { "", "pur_instock", entryId(instock, 1), 0, 3 }, { "", "pur_instock", entryId(instock, 2), 0, 3 } });
        RelateInvoiceWriteBackUtil.writeBackInvoiceAmtAndQty(Collections.singletonList(inv), true, "from_invoice_op");
        eq("5", entryValue(instock, 0, "suminvoiceqty"));
        eq("5", entryValue(instock, 1, "suminvoiceqty"));
        eq("8", entryValue(instock, 2, "suminvoiceqty"));
        // the inspection bill itself writes its instock row and its claim's checked amounts
        RelateInvoiceWriteBackUtil.writeBackInvoiceAmtAndQty(Collections.singletonList(
                BusinessDataServiceHelper.loadSingle(check.getPkValue(), "pur_check")), true, "from_check_op");
        // Entry 1 now gets 5 + 3 = 8 from the inspection bill, and the claim's −30 is recorded as
        // a checked amount of 30.
        eq("8", entryValue(instock, 1, "suminvoiceqty"));
        eq("30", BusinessDataServiceHelper.loadSingle(claim.getPkValue(), "pur_claim").getBigDecimal("checksumtaxamount"));
        eq("30", entryValue(claim, 0, "checktaxamount"));
    }

    // Order line gets amount/qty of non-deduct lines with a poentryid1 (a deduct line must not reach it); source lines likewise.
    @Test
    void scpWriteBackToOrderAndSourceLines() {
        // Rows 0 and 1 are on P1 with 113.00 and 56.50. Row 2 has no order line, and row 3 is a
        // claim on P1.
        DynamicObject inv = invoice(new Object[][] { { "P1", "pur_instock", entryId(instock, 0), "113.00", 10 },
                { "P1", "pur_instock", entryId(instock, 1), "56.50", 5 },
                { "", "pur_instock", entryId(instock, 2), "20.00", 2 },
                { "P1", "pur_claim", entryId(claim, 0), "-30", 0, claim.getString("id") } });
        ScpWriteBackUtil.writeBackInvoiceAmtAndQty(Collections.singletonList(inv), true, false);
        // 113.00 + 56.50 = 169.50 and 10 + 5 = 15. The claim's −30 is not taken off, and row 2 is
        // not counted.
        eq("169.50", entryValue(order, 0, "invoiceamt"));
        eq("15", entryValue(order, 0, "invoiceqty"));
        eq("113.00", entryValue(instock, 0, "invoiceamt"));
        // A line without an order gets nothing from this call.
        eq("0", entryValue(instock, 2, "invoiceamt"));

        // isUpdate clears the old totals before adding again
        ScpWriteBackUtil.writeBackInvoiceAmtAndQty(Collections.singletonList(inv), true, true);
        // Still 169.50 rather than 339.00, and entry 1 keeps 5 rather than 10.
        eq("169.50", entryValue(order, 0, "invoiceamt"));
        eq("5", entryValue(instock, 1, "invoiceqty"));

        ScpWriteBackUtil.writeBackInvoiceAmtAndQty(Collections.singletonList(inv), false, false);
        // The reversal takes 169.50 off the order line, leaving 0.
        eq("0", entryValue(order, 0, "invoiceamt"));

        // source-bill-only write-back also takes the line without an order
        ScpWriteBackUtil.writeBackSrcBillInvoiceAmtAndQty(Collections.singletonList(inv), true, false);
        // Entry 2 now gets its 20.00 and 2.
        eq("20.00", entryValue(instock, 2, "invoiceamt"));
        eq("2", entryValue(instock, 2, "invoiceqty"));
    }
}
