/*
 * Saves a pur_invoice with two pur_instock rows and one pur_claim row. It runs
 * PurInvoiceDeductionCalHelper on it, either directly or through a FormDataModel, then saves and
 * reloads it to check the deduction and after-deduction fields of each row. Only bill types in
 * DEDUCT_BILLS count as deductions. The three tax type settings give different splits of tax and
 * net amount for the same deduction.
 */
package kd.scm.common.util.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.DiscountTypeEnum;
import kd.scm.common.enums.TaxTypeEnum;

/** Claim rows of an invoice are deducted from its other rows, on the claim's order line or over the whole invoice. */
class PurInvoiceDeductionCalHelperTest {

    private static final Set<String> DEDUCT_BILLS = Collections.singleton("pur_claim");

    @BeforeEach
    void reset() {
        MemoryStore.reset();
    }

    private static DynamicObject save(DynamicObject obj) {
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[] { obj })[0];
    }

    /** Rows R1 (P1, 113.00), R2 (P2, 226.00) from pur_instock and the claim R3 (-33.90, order line poOfClaim). */
    private static DynamicObject saveInvoice(String taxType, String poOfClaim) {
        DynamicObject curr = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        curr.set("amtprecision", 2);
        curr.set("priceprecision", 2);
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("pur_invoice");
        invoice.set("curr", save(curr));
        invoice.set("taxtype", taxType);
        addRow(invoice, "pur_instock", "1001", "P1", 10, "11.30", "113.00");
        addRow(invoice, "pur_instock", "1002", "P2", 20, "11.30", "226.00");
        addRow(invoice, "pur_claim", "9001", poOfClaim, 0, "0", "-33.90");
        // Reloads after saving, so the helper works on the stored invoice.
        return BusinessDataServiceHelper.loadSingle(save(invoice).getPkValue(), "pur_invoice");
    }

    private static void addRow(DynamicObject invoice, String billType, String srcEntryId, String poEntryId, int qty,
                               String taxPrice, String taxAmount) {
        DynamicObject row = invoice.getDynamicObjectCollection("entryentity1").addNew();
        row.set("srcbilltype1", billType);
        row.set("srcentryid1", srcEntryId);
        row.set("poentryid1", poEntryId);
        row.set("qty1", new BigDecimal(qty));
        row.set("taxrate1", new BigDecimal(13));
        row.set("actchecktaxprice", new BigDecimal(taxPrice));
        // The net price is tax price × 100 / 113. divide is given no scale, so it works only
        // because the prices used divide exactly (1130 / 113 = 10, and 0).
        row.set("actcheckprice", new BigDecimal(taxPrice).multiply(new BigDecimal(100)).divide(new BigDecimal(113)));
        row.set("actchecktaxamount", new BigDecimal(taxAmount));
        // Every row starts with an after-deduction tax amount of 99, so a row the helper does not
        // touch still shows 99.
        row.set("afterdeducttaxamount", new BigDecimal(99));
    }

    private static DynamicObjectCollection storedRows(DynamicObject invoice) {
        // Saves first, so the asserts read what the helper left on the invoice after a round trip
        // through the store.
        SaveServiceHelper.save(new DynamicObject[] { invoice });
        return BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pur_invoice").getDynamicObjectCollection("entryentity1");
    }

    private static void assertRow(DynamicObject row, String... expected) {
        String[] fields = { "deductamount", "afterdeductdctamount", "afterdeducttaxamount", "afterdeducttax",
            "afterdeductamount", "afterdeductdctrate" };
        // Only as many fields as there are expected values are checked, in the order of fields.
        for (int i = 0; i < expected.length; i++) {
            assertEquals(0, new BigDecimal(expected[i]).compareTo(row.getBigDecimal(fields[i])),
                    fields[i] + " " + row.getBigDecimal(fields[i]));
        }
    }

    @Test
    void claimWithoutOrderLineIsSpreadOverTheWholeInvoice() {
        DynamicObject invoice = saveInvoice(TaxTypeEnum.TAXSEXPRICE_INTAX.getVal(), "");
        // The −33.90 claim has no order line, so it is split by tax amount: 113 / 339 × 33.90 =
        // 11.30 and 226 / 339 × 33.90 = 22.60.
        PurInvoiceDeductionCalHelper.calDeduction(invoice, DEDUCT_BILLS);
        DynamicObjectCollection rows = storedRows(invoice);
        // Row 0: 113.00 − 11.30 = 101.70, net 101.70 / 1.13 = 90.00, tax 11.70, and discount rate
        // 11.30 / 113 = 10%.
        assertRow(rows.get(0), "-11.30", "11.30", "101.70", "11.70", "90.00", "10");
        assertRow(rows.get(1), "-22.60", "22.60", "203.40", "23.40", "180.00", "10");
        // The claim row gets no deduction and keeps its preset 99.
        assertRow(rows.get(2), "0", "0", "99");
        assertEquals(DiscountTypeEnum.DISRATE.getVal(), rows.get(0).getString("afterdeductdiscounttype"));
        DynamicObject head = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pur_invoice");
        // The head sums the non-claim rows, 113 + 226 = 339.00, and puts the claim rows into
        // deductsumtaxamount.
        assertEquals(0, new BigDecimal("339.00").compareTo(head.getBigDecimal("insumtaxamount")));
        assertEquals(0, new BigDecimal("-33.90").compareTo(head.getBigDecimal("deductsumtaxamount")));
        // with the claim gone, the rows take their own amounts again
        invoice.getDynamicObjectCollection("entryentity1").remove(2);
        PurInvoiceDeductionCalHelper.calDeduction(invoice, DEDUCT_BILLS);
        assertRow(storedRows(invoice).get(0), "0", "0", "113.00", "13.00", "100.00");
    }

    @Test
    void claimOnAnOrderLineGoesToThatLineThroughTheModel() {
        DynamicObject invoice = saveInvoice(TaxTypeEnum.TAXSINPRICE_INTAX.getVal(), "P1");
        FormDataModel model = new FormDataModel(invoice);
        PurInvoiceDeductionCalHelper.calDeduction(model, DEDUCT_BILLS);
        DynamicObjectCollection rows = storedRows(model.getDataEntity(true));
        // All of the −33.90 goes to the P1 row: 113 − 33.90 = 79.10 and rate 33.90 / 113 = 30%.
        // The expected figures fit tax 79.10 × 13% = 10.28 and net 79.10 − 10.28 = 68.82.
        assertRow(rows.get(0), "-33.90", "33.90", "79.10", "10.28", "68.82", "30");
        // a row without a share takes its own amounts
        assertRow(rows.get(1), "0", "0", "226.00");
    }

    @Test
    void taxExclusiveAmountsFollowTheNewDiscountRate() {
        DynamicObject invoice = saveInvoice("", "P1");
        PurInvoiceDeductionCalHelper.calDeduction(invoice, DEDUCT_BILLS);
        // With no tax type, the expected values fit a rate taken from the net side: 33.90 on net
        // 100.00 is 33.9. Then net is 100 × (1 − 0.339) = 66.10, tax is 66.10 × 13% = 8.59, and
        // the total is 74.69.
        assertRow(storedRows(invoice).get(0), "-33.90", "33.90", "74.69", "8.59", "66.10", "33.9");
    }

    @Test
    void noClaimRowsGiveZeroDeductions() {
        DynamicObject invoice = saveInvoice("", "");
        // An empty claim list still gives one share per row passed in, keyed by source entry id.
        // assertEquals uses equals, so the share must be ZERO at scale 0 and not 0.00.
        Map<String, BigDecimal> shares = PurInvoiceDeductionCalHelper.calDeductionTaxAmount(invoice, new ArrayList<>(),
                invoice.getDynamicObjectCollection("entryentity1").subList(0, 2));
        assertEquals(2, shares.size());
        assertEquals(BigDecimal.ZERO, shares.get("1001"));
    }
}
