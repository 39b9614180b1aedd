/*
 * Checks WriteBackUtil's quantity write-backs onto the materialentry rows of source bills in the
 * in-memory store. These cover sales-out receipt totals, order inbound totals with unit
 * conversion, return and refund totals, and write-back through stored links. They also cover the
 * partial rejection records kept on sales-out bills. Each test saves bills and passes entry ids, a
 * map from entry id string to quantity, and an operation. It then reloads the stored rows and
 * compares numbers with assertDec.
 */
package kd.scm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class WriteBackUtilTest {

    @BeforeEach
    void reset() {
        MemoryStore.reset();
    }

    private static DynamicObject save(DynamicObject obj) {
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[] { obj })[0];
    }

    /** One materialentry row per {field, value, ...}. */
    private static DynamicObject saveBill(String entity, Object[]... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        // nanoTime gives each bill saved in a test its own number.
        bill.set("billno", "B" + System.nanoTime());
        for (Object[] kv : rows) {
            DynamicObject row = bill.getDynamicObjectCollection("materialentry").addNew();
            for (int i = 0; i < kv.length; i += 2) {
                // Integers become BigDecimal; other values, such as status letters or unit
                // records, are set as given.
                row.set((String) kv[i], kv[i + 1] instanceof Integer ? new BigDecimal((Integer) kv[i + 1]) : kv[i + 1]);
            }
        }
        return save(bill);
    }

    private static DynamicObject named(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        return save(obj);
    }

    private static Long entryId(DynamicObject bill, int index) {
        return (Long) bill.getDynamicObjectCollection("materialentry").get(index).getPkValue();
    }

    private static DynamicObject stored(DynamicObject bill) {
        // Reloads by the bill's own entity name so assertions see stored values.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    private static DynamicObject storedRow(DynamicObject bill, int index) {
        return stored(bill).getDynamicObjectCollection("materialentry").get(index);
    }

    private static void assertDec(String expected, Object actual) {
        // compareTo ignores scale, so "7" matches 7.00; the actual value is shown on failure.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), String.valueOf(actual));
    }

    private static Map<String, BigDecimal> qty(Long entryId, int qty) {
        Map<String, BigDecimal> map = new HashMap<>();
        // Keys are entry ids as strings, the form the WriteBackUtil methods are given.
        map.put(String.valueOf(entryId), new BigDecimal(qty));
        return map;
    }

    private static Map<String, List<String>> fields(String... names) {
        // Maps the entry name to the fields written back in it.
        return Collections.singletonMap("materialentry", Arrays.asList(names));
    }

    @Test
    void writeBackSaloutBillAddsOnAuditAndSubtractsOnDelete() {
        DynamicObject bill = saveBill("scp_saloutstock", new Object[] { "qty", 10, "sumreceiptqty", 3, "entrystatus", "A" },
                new Object[] { "qty", 5, "entrystatus", "A" });
        Long e1 = entryId(bill, 0);
        WriteBackUtil.writeBackSaloutBill("scp_saloutstock", Arrays.asList(e1), qty(e1, 4), "audit");
        assertDec("7", storedRow(bill, 0).get("sumreceiptqty"));
        assertDec("0", storedRow(bill, 1).get("sumreceiptqty"));
        // Delete subtracts: 7-5 = 2.
        WriteBackUtil.writeBackSaloutBill("scp_saloutstock", Arrays.asList(e1), qty(e1, 5), "delete");
        assertDec("2", storedRow(bill, 0).get("sumreceiptqty"));
    }

    @Test
    void writeBackSaloutBillSkipsReceivedClosedAndEmpty() {
        DynamicObject full = saveBill("scp_saloutstock", new Object[] { "qty", 3, "sumreceiptqty", 3, "entrystatus", "A" });
        DynamicObject closed = saveBill("scp_saloutstock", new Object[] { "qty", 9, "entrystatus", "B" });
        Long e1 = entryId(full, 0);
        Long e2 = entryId(closed, 0);
        Map<String, BigDecimal> map = qty(e1, 4);
        map.putAll(qty(e2, 4));
        // The full line (3 of 3 received) and the line with entrystatus B both keep their totals,
        // though each has 4 in the map.
        WriteBackUtil.writeBackSaloutBill("scp_saloutstock", Arrays.asList(e1, e2), map, "audit");
        // An empty id list writes nothing even with a filled map.
        WriteBackUtil.writeBackSaloutBill("scp_saloutstock", new ArrayList<>(), map, "audit");
        assertDec("3", storedRow(full, 0).get("sumreceiptqty"));
        assertDec("0", storedRow(closed, 0).get("sumreceiptqty"));
    }

    @Test
    void writeBackBillCapsSalesOutAtQtyAndFloorsAtZero() {
        DynamicObject bill = saveBill("scp_saloutstock", new Object[] { "qty", 10, "sumreceiptbaseqty", 2 });
        Long e1 = entryId(bill, 0);
        // 2+9 = 11 is held at the line qty 10, and the counterpart sumreceiptqty is set to the
        // same 10.
        WriteBackUtil.writeBackBill("scp_saloutstock", fields("sumreceiptbaseqty"), Arrays.asList(e1), qty(e1, 9), "audit");
        DynamicObject row = storedRow(bill, 0);
        assertDec("10", row.get("sumreceiptbaseqty"));
        assertDec("10", row.get("sumreceiptqty"));
        // 10-12 = -2 is raised to 0.
        WriteBackUtil.writeBackBill("scp_saloutstock", fields("sumreceiptbaseqty"), Arrays.asList(e1), qty(e1, 12), "delete");
        assertDec("0", storedRow(bill, 0).get("sumreceiptbaseqty"));
    }

    @Test
    void writeBackBillForPurOrderGuardsOnOrderQtyAndConvertsEveryRow() {
        DynamicObject order = saveBill("pur_order", new Object[] { "qty", 10, "suminstockbaseqty", 2 },
                new Object[] { "qty", 10, "suminstockbaseqty", 4 });
        DynamicObject full = saveBill("pur_order", new Object[] { "qty", 10, "suminstockbaseqty", 10 });
        Long e1 = entryId(order, 0);
        Long e2 = entryId(full, 0);
        Map<String, BigDecimal> map = qty(e1, 3);
        map.putAll(qty(e2, 3));
        // Row 0 goes 2+3 = 5 and suminstockqty follows at 5, since no units are set. Row 1, not in
        // the id list, still gets suminstockqty 4 from its base 4. The full order at 10 of 10
        // stays 10 rather than 13.
        WriteBackUtil.writeBackBillForPurOrder("pur_order", fields("suminstockbaseqty"), Arrays.asList(e1, e2), map, "audit");
        assertDec("5", storedRow(order, 0).get("suminstockbaseqty"));
        assertDec("5", storedRow(order, 0).get("suminstockqty"));
        assertDec("4", storedRow(order, 1).get("suminstockqty"));
        assertDec("10", storedRow(full, 0).get("suminstockbaseqty"));
    }

    @Test
    void orderCounterpartGoesThroughTheMaterialsUnitConversion() {
        DynamicObject box = named("bd_measureunits", "box");
        DynamicObject pcs = named("bd_measureunits", "pcs");
        DynamicObject material = named("bd_material", "M1");
        DynamicObject conv = BusinessDataServiceHelper.newDynamicObject("bd_measureunitconv");
        conv.set("material", material);
        conv.set("srcunit", box);
        conv.set("destunit", pcs);
        // For this material one box is 12 pcs.
        conv.set("numerator", 12);
        conv.set("denominator", 1);
        save(conv);
        DynamicObject order = saveBill("pur_order", new Object[] { "qty", 10, "suminstockbaseqty", 36, "material", material,
                "unit", box, "basicunit", pcs });
        Long e1 = entryId(order, 0);
        // The base goes 36-12 = 24 pcs, and the counterpart in the order unit is 24/12 = 2 boxes.
        WriteBackUtil.writeBackBillForPurOrder("pur_order", fields("suminstockbaseqty"), Arrays.asList(e1), qty(e1, 12), "delete");
        assertDec("24", storedRow(order, 0).get("suminstockbaseqty"));
        assertDec("2", storedRow(order, 0).get("suminstockqty"));
    }

    @Test
    void writeBackBillByReturnAddAlsoRaisesRefundQty() {
        DynamicObject order = saveBill("pur_order", new Object[] { "qty", 10, "sumrecretqty", 1, "sumrefundqty", 3 });
        Long e1 = entryId(order, 0);
        // sumrecretqty goes 1+2 = 3, the same 2 raises sumrefundqty 3+2 = 5, and both base
        // counterparts follow with no units set.
        WriteBackUtil.writeBackBillByReturnAdd("pur_order", fields("sumrecretqty"), Arrays.asList(e1), qty(e1, 2), "audit");
        DynamicObject row = storedRow(order, 0);
        assertDec("3", row.get("sumrecretqty"));
        assertDec("3", row.get("sumrecretbaseqty"));
        assertDec("5", row.get("sumrefundqty"));
        assertDec("5", row.get("sumrefundbaseqty"));
    }

    @Test
    void skipWriteBackSumsLinkedRowsOntoTheirOrderLine() {
        DynamicObject order = saveBill("pur_order", new Object[] { "qty", 10, "sumreceiptbaseqty", 2 });
        DynamicObject salout = saveBill("scp_saloutstock", new Object[] { "qty", 3 }, new Object[] { "qty", 4 });
        Long orderEntry = entryId(order, 0);
        // Both sales-out lines are linked to the one order line, so both quantities land there.
        for (int i = 0; i < 2; i++) {
            MemoryStore.addLink("pur_order", (Long) order.getPkValue(), orderEntry, "scp_saloutstock",
                    (Long) salout.getPkValue(), entryId(salout, i));
        }
        Map<String, BigDecimal> map = qty(entryId(salout, 0), 3);
        map.putAll(qty(entryId(salout, 1), 4));
        List<Long> ids = Arrays.asList(entryId(salout, 0), entryId(salout, 1));
        // Sums over the links: 2+3+4 = 9 on the order line.
        WriteBackUtil.skipAuditWriteBackBill("scp_saloutstock", fields("sumreceiptbaseqty"), ids, map, "pur_order");
        assertDec("9", storedRow(order, 0).get("sumreceiptbaseqty"));
        // Unaudit takes the same 7 back off, giving 2.
        WriteBackUtil.skipUnAuditWriteBackBill("scp_saloutstock", fields("sumreceiptbaseqty"), ids, map, "pur_order");
        assertDec("2", storedRow(order, 0).get("sumreceiptbaseqty"));
    }

    @Test
    void partRejWriteBackAddRecordsTheRejection() {
        DynamicObject order = saveBill("pur_order", new Object[] { "poentryid", "PE1", "sumrejqty", 1 });
        DynamicObject salout = saveBill("scp_saloutstock", new Object[] { "poentryid", "PE1", "qty", 10 },
                new Object[] { "poentryid", "PE2", "qty", 5 });
        HashMap<String, Object> rej = new HashMap<>();
        rej.put("poentryid_rej", "PE1");
        rej.put("rejectqty_rej", new BigDecimal(4));
        rej.put("rejectreason_rej", "damaged");
        rej.put("inbillno_rej", "RC001");
        HashMap<String, HashMap<String, Object>> deal = new HashMap<>();
        // Rejections are keyed by sales-out line id; the PE2 line has none.
        deal.put(String.valueOf(entryId(salout, 0)), rej);
        WriteBackUtil.partRejWriteBack(Arrays.asList("PE1"), Arrays.asList(salout.getPkValue()), deal, null, "add");
        assertDec("5", storedRow(order, 0).get("sumrejqty"));
        DynamicObject bill = stored(salout);
        DynamicObject row = bill.getDynamicObjectCollection("materialentry").get(0);
        assertDec("4", row.get("rejectqty"));
        assertEquals("H", row.getString("rowlogstatus"));
        assertEquals("damaged", row.getString("rejectreason"));
        assertDec("0", bill.getDynamicObjectCollection("materialentry").get(1).get("rejectqty"));
        assertEquals(1, bill.getDynamicObjectCollection("rejentryentity").size());
        assertEquals("", bill.getString("logstatus"));
    }

    @Test
    void partRejWriteBackDeleteUndoesTheRemovedBillsRejections() {
        DynamicObject order = saveBill("pur_order", new Object[] { "poentryid", "PE1", "sumrejqty", 5 });
        // Built directly instead of with saveBill so the rejection rows exist before the single
        // save.
        DynamicObject salout = BusinessDataServiceHelper.newDynamicObject("scp_saloutstock");
        DynamicObject row = salout.getDynamicObjectCollection("materialentry").addNew();
        row.set("poentryid", "PE1");
        row.set("rejectqty", new BigDecimal(5));
        addRej(salout, "RC001", 4, "2024-01-05", "damaged");
        addRej(salout, "RC002", 1, "2024-01-06", "late");
        salout = save(salout);
        // The same PE1 list is passed in both id positions.
        List<Object> poEntryIds = Arrays.asList("PE1");
        WriteBackUtil.partRejWriteBack(poEntryIds, poEntryIds, null, new ArrayList<>(), "delete");
        WriteBackUtil.partRejWriteBack(poEntryIds, poEntryIds, null, Arrays.asList("RC001"), "");
        // Neither an empty list of removed bill numbers nor an operation other than delete changed
        // anything, so the 5 stays.
        assertDec("5", storedRow(salout, 0).get("rejectqty"));
        // Deleting RC001 takes its 4 off the line (5-4 = 1) and off the order line (5-4 = 1). It
        // also drops RC001's rejection row, and the line takes the reason of the remaining RC002
        // row.
        WriteBackUtil.partRejWriteBack(poEntryIds, poEntryIds, null, Arrays.asList("RC001"), "delete");
        DynamicObject bill = stored(salout);
        assertDec("1", bill.getDynamicObjectCollection("materialentry").get(0).get("rejectqty"));
        assertEquals("late", bill.getDynamicObjectCollection("materialentry").get(0).getString("rejectreason"));
        DynamicObjectCollection rejRows = bill.getDynamicObjectCollection("rejentryentity");
        assertEquals(1, rejRows.size());
        assertEquals("RC002", rejRows.get(0).getString("inbillno_rej"));
        assertDec("1", storedRow(order, 0).get("sumrejqty"));
    }

    private static void addRej(DynamicObject salout, String inBillNo, int qty, String date, String reason) {
        DynamicObject rej = salout.getDynamicObjectCollection("rejentryentity").addNew();
        // Every rejection row here belongs to order line PE1.
        rej.set("poentryid_rej", "PE1");
        rej.set("inbillno_rej", inBillNo);
        rej.set("rejectqty_rej", new BigDecimal(qty));
        rej.set("rejdate_rej", java.sql.Date.valueOf(date));
        rej.set("rejectreason_rej", reason);
    }
}
