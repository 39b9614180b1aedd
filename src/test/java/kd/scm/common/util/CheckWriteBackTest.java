package kd.scm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.check.HandCheckUtil;

// Reconciliation write-back to source lines and order payables
class CheckWriteBackTest {

    /**
     * Entry of the check bill; every field in it ends in the suffix "3", which is also the suffix
     * argument passed to the helpers.
     */
    private static final String E = "materialentryentity3";
    private DynamicObject order;
    private DynamicObject instock;

    @BeforeEach
    void reset() {
        // Clearing the store first keeps ids and totals from earlier tests out of this one.
        MemoryStore.reset();
        order = BusinessDataServiceHelper.newDynamicObject("pur_order");
        order.set("billno", "PO-1");
        // line saves and returns the stored bill, so order is replaced by the saved copy whose
        // entry rows carry primary keys.
        order = line(order, "materialentry", "poentryid", "P1", "qty", 100, "taxamount", 1000, "payableqty", 2, "payableamt", 20);
        instock = BusinessDataServiceHelper.newDynamicObject("pur_instock");
        // The first receipt line links to order line P1 and starts at 2/20 checked. Its return
        // value is dropped because the next call saves the same bill again and that result is
        // kept.
        line(instock, "materialentry", "pobillno", "PO-1", "poentryid", "P1", "qty", 10, "taxamount", 100,
                "sumcheckqty", 2, "sumcheckamt", 20);
        // This line has no pobillno or poentryid, so write-backs from it have no order line to
        // reach.
        instock = line(instock, "materialentry", "qty", 10, "taxamount", 100);
    }

    private static DynamicObject save(DynamicObject obj) {
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[] { obj })[0];
    }

    /** Adds an entry row {field, value, ...} and saves the bill. */
    private static DynamicObject line(DynamicObject bill, String entry, Object... kv) {
        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < kv.length; i += 2) {
            // Integer values become BigDecimal so quantity and amount fields hold decimals; any
            // other value is stored as given.
            row.set((String) kv[i], kv[i + 1] instanceof Integer ? new BigDecimal((Integer) kv[i + 1]) : kv[i + 1]);
        }
        // Each call saves the whole bill, so a bill built row by row is saved once per row.
        return save(bill);
    }

    private long entry(int i) {
        // Reads the key from instock, which reset replaced with its saved copy, so the ids match
        // the stored lines.
        return (Long) instock.getDynamicObjectCollection("materialentry").get(i).getPkValue();
    }

    /** A stored check bill with rows {srcbilltype, instock line index or null, qty, taxamount}. */
    private DynamicObject[] check(Object[]... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pur_handcheck");
        for (Object[] r : rows) {
            // A null line index leaves both source ids empty, giving a check row that matches no
            // receipt line.
            String id = r[1] == null ? "" : String.valueOf(instock.getPkValue());
            String entry = r[1] == null ? "" : String.valueOf(entry((Integer) r[1]));
            // Every row names order line P1, whatever its source type or receipt line.
            line(bill, E, "srcbilltype3", r[0], "srcbillid3", id, "srcentryid3", entry, "poentryid3", "P1",
                    "qty3", r[2], "taxamount3", r[3]);
        }
        // Reloading after the final save hands the helpers the bill as stored, wrapped in the
        // one-element array they take.
        return new DynamicObject[] { BusinessDataServiceHelper.loadSingle(save(bill).getPkValue(), "pur_handcheck") };
    }

    private static String ints(DynamicObject row, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (String f : fields) {
            Object v = row.get(f);
            // BigDecimal values are truncated to int, so 8.00 prints as 8; the Boolean flag prints
            // as true or false, and a slash follows every field.
            sb.append(v instanceof BigDecimal ? ((BigDecimal) v).intValue() : v).append('/');
        }
        return sb.toString();
    }

    /** Stored line i "sumcheckqty/sumcheckamt/ischeckorinvoice/" then the order line "payableqty/payableamt/". */
    private String state(int i) {
        // Both bills are reloaded each time, so the string shows only what the helpers persisted.
        return ints(BusinessDataServiceHelper.loadSingle(instock.getPkValue(), "pur_instock").getDynamicObjectCollection("materialentry")
                .get(i), "sumcheckqty", "sumcheckamt", "ischeckorinvoice") + " " + ints(BusinessDataServiceHelper.loadSingle(
                order.getPkValue(), "pur_order").getDynamicObjectCollection("materialentry").get(0), "payableqty", "payableamt");
    }

    @Test
    void handCheckAuditAddsToLineAndOrderAndDeleteTakesItBack() {
        DynamicObject[] bills = check(new Object[] { "pur_instock", 0, 4, 40 }, new Object[] { "pur_instock", 0, 2, 20 },
                new Object[] { "pur_claim", 1, 9, 90 }, new Object[] { "pur_instock", 1, 4, 40 });
        HandCheckUtil.writeBackSrcBill(bills, "audit", E, "3");
        assertEquals("8/80/true/ 8/80/", state(0));
        // no order line: the line takes this check's totals
        assertEquals("4/40/true/ 8/80/", state(1));
        HandCheckUtil.writeBackSrcBill(bills, "delete", E, "3");
        assertEquals("2/20/true/ 2/20/", state(0));
        assertEquals("0/0/false/ 2/20/", state(1));
        // negative rows count absolute on the line but reduce the order's payable
        HandCheckUtil.writeBackSrcBill(check(new Object[] { "pur_instock", 0, -4, -40 }, new Object[] { "pur_instock", 0, -2, -20 }),
                "audit", E, "3");
        assertEquals("8/80/true/ -4/-40/", state(0));
    }

    @Test
    void workerOverloadsAccumulateOrTakeTheCheckOnConvert() {
        List<Long> bills = Arrays.asList((Long) instock.getPkValue());
        List<Long> entries = Arrays.asList(entry(0));
        Map<Long, BigDecimal> qty = Collections.singletonMap(entry(0), new BigDecimal(3));
        Map<Long, BigDecimal> amt = Collections.singletonMap(entry(0), new BigDecimal(30));
        BatchCheckUtil.writeBackSrcBill("pur_instock", bills, entries, qty, amt, "audit");
        assertEquals("5/50/true/ 5/50/", state(0));
        // With the trailing true, the line is set to the map's 3/30 instead of adding to it, and
        // the order line stays at 5/50.
        BatchCheckUtil.writeBackSrcBill("pur_instock", bills, entries, qty, amt, "audit", true);
        assertEquals("3/30/true/ 5/50/", state(0));
        // A pur_order source with an empty list leaves both bills as they were.
        BatchCheckUtil.writeBackSrcBill("pur_order", bills, entries, qty, amt, "audit", Collections.<Long>emptyList());
        assertEquals("3/30/true/ 5/50/", state(0));
        for (String type : new String[] { "pur_instock", "pur_return", "pur_receipt", "pur_receipt_return", "scp_instock",
                "scp_return", "scp_receipt", "scp_receipt_return" }) {
            // Each source entity gets a fresh one-line bill, so the 3/30 is written onto zero
            // totals.
            DynamicObject src = line(BusinessDataServiceHelper.newDynamicObject(type), "materialentry", "qty", 10, "taxamount", 100);
            Long id = (Long) src.getDynamicObjectCollection("materialentry").get(0).getPkValue();
            BatchCheckUtil.writeBackSrcBill(type, Arrays.asList((Long) src.getPkValue()), Arrays.asList(id),
                    Collections.singletonMap(id, new BigDecimal(3)), Collections.singletonMap(id, new BigDecimal(30)), "audit");
            assertEquals("3/30/true/", ints(BusinessDataServiceHelper.loadSingle(src.getPkValue(), type)
                    .getDynamicObjectCollection("materialentry").get(0), "sumcheckqty", "sumcheckamt", "ischeckorinvoice"), type);
        }
        // The order's payable totals are capped at the order line, not at this receipt line.
        BatchCheckUtil.writeBackSrcBill("pur_instock", bills, entries, Collections.singletonMap(entry(0), new BigDecimal(8)),
                Collections.singletonMap(entry(0), new BigDecimal(80)), "audit");
        assertEquals("10/100/true/ 13/130/", state(0));
    }

    @Test
    void mapPathCapsAtLineTotalsOrTakesTheCheckOnConvert() {
        BatchCheckUtil.writeBackSrcBill(check(new Object[] { "pur_instock", 0, 6, 60 }, new Object[] { "pur_instock", 0, -4, -40 },
                new Object[] { "pur_instock", null, 5, 50 }), E, "3", "audit", false);
        assertEquals("10/100/true/ 2/20/", state(0));
        // With convert true, the single row's 3/30 replaces the totals.
        BatchCheckUtil.writeBackSrcBill(check(new Object[] { "pur_instock", 0, 3, 30 }), E, "3", "audit", true);
        assertEquals("3/30/true/ 2/20/", state(0));
        // Delete subtracts 1/10 from 3/30, giving 2/20.
        BatchCheckUtil.writeBackSrcBill(check(new Object[] { "pur_instock", 0, 1, 10 }), E, "3", "delete", false);
        assertEquals("2/20/true/ 2/20/", state(0));
        // A check without an amount adds its quantity and keeps the amount checked so far.
        BatchCheckUtil.writeBackSrcBill(check(new Object[] { "pur_instock", 0, 3, 0 }), E, "3", "audit", false);
        assertEquals("5/20/true/ 2/20/", state(0));
    }

    @Test
    void purOrderPayableCappedAtOrderLineAndPooledDifferences() {
        DynamicObject[] bills = check(new Object[] { "pur_receipt", 0, 40, 400 }, new Object[] { "pur_receipt", 0, 70, 700 },
                new Object[] { "pur_claim", 0, 5, 50 });
        // The receipt rows give 2+40+70 = 112, held at the order qty 100, and 20+400+700 = 1120,
        // held at taxamount 1000. The receipt line keeps 2/20 with its flag unset.
        BatchCheckUtil.writeBackPurOrder(bills, E, "3", "audit");
        assertEquals("2/20/false/ 100/1000/", state(0));
        // Takes 30 off P1's payable amount, 1000 to 970, as the numbers after delete show.
        BatchCheckUtil.writeBackSrcOrderBill(Collections.singletonMap("P1", new BigDecimal(30)), "unaudit");
        // Delete subtracts the two receipt rows with no floor: 100-40-70 = -10 and 970-400-700 =
        // -130. The pur_claim row is not taken off.
        BatchCheckUtil.writeBackPurOrder(bills, E, "3", "delete");
        assertEquals("2/20/false/ -10/-130/", state(0));

        Map<String, BigDecimal> diff = new HashMap<>();
        diff.put(String.valueOf(entry(0)), new BigDecimal(30));
        diff.put(String.valueOf(entry(1)), BigDecimal.ZERO);
        BatchCheckUtil.writeBackSrcBill(diff, "pur_instock", "audit");
        assertEquals("2/50/false/ -10/-130/", state(0));
        assertEquals("0/0/false/ -10/-130/", state(1));
        BatchCheckUtil.writeBackSrcBill(diff, "pur_instock", "unaudit");
        assertEquals("2/20/false/ -10/-130/", state(0));
    }
}
