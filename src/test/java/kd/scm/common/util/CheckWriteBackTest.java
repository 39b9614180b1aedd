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

// J21: reconciliation write-back to source lines and order payables
class CheckWriteBackTest {

    private DynamicObject order;
    private DynamicObject instock;

    @BeforeEach
    void reset() {
        MemoryStore.reset();
        order = BusinessDataServiceHelper.newDynamicObject("pur_order");
        order.set("billno", "PO-1");
        line(order, "poentryid", "P1", "qty", 100, "taxamount", 1000, "payableqty", 2, "payableamt", 20);
        order = save(order);
        instock = BusinessDataServiceHelper.newDynamicObject("pur_instock");
        line(instock, "pobillno", "PO-1", "poentryid", "P1", "qty", 10, "taxamount", 100, "sumcheckqty", 2, "sumcheckamt", 20);
        line(instock, "qty", 10, "taxamount", 100);
        instock = save(instock);
    }

    private static DynamicObject save(DynamicObject obj) {
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[] { obj })[0];
    }

    private static void line(DynamicObject bill, Object... kv) {
        DynamicObject row = bill.getDynamicObjectCollection("materialentry").addNew();
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1] instanceof Integer ? new BigDecimal((Integer) kv[i + 1]) : kv[i + 1]);
        }
    }

    private long entry(int i) {
        return (Long) instock.getDynamicObjectCollection("materialentry").get(i).getPkValue();
    }

    /** A check bill with rows {srcbilltype, srcentry index, qty, taxamount}. */
    private DynamicObject[] check(Object[]... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pur_handcheck");
        for (Object[] r : rows) {
            DynamicObject row = bill.getDynamicObjectCollection("materialentryentity3").addNew();
            row.set("srcbilltype3", r[0]);
            row.set("srcbillid3", r[1] == null ? "" : String.valueOf(instock.getPkValue()));
            row.set("srcentryid3", r[1] == null ? "" : String.valueOf(entry((Integer) r[1])));
            row.set("poentryid3", "P1");
            row.set("qty3", new BigDecimal((Integer) r[2]));
            row.set("taxamount3", new BigDecimal((Integer) r[3]));
        }
        return new DynamicObject[] { BusinessDataServiceHelper.loadSingle(save(bill).getPkValue(), "pur_handcheck") };
    }

    private void assertLine(int i, int sumQty, int sumAmt, boolean checked) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(instock.getPkValue(), "pur_instock")
                .getDynamicObjectCollection("materialentry").get(i);
        assertEquals(sumQty + "/" + sumAmt + "/" + checked, row.getBigDecimal("sumcheckqty").intValue() + "/"
                + row.getBigDecimal("sumcheckamt").intValue() + "/" + row.getBoolean("ischeckorinvoice"));
    }

    private void assertPayable(int qty, int amt) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pur_order")
                .getDynamicObjectCollection("materialentry").get(0);
        assertEquals(qty + "/" + amt, row.getBigDecimal("payableqty").intValue() + "/" + row.getBigDecimal("payableamt").intValue());
    }

    @Test
    void handCheckAuditAddsToLineAndOrderAndDeleteTakesItBack() {
        DynamicObject[] bills = check(new Object[] { "pur_instock", 0, 4, 40 }, new Object[] { "pur_instock", 0, 2, 20 },
                new Object[] { "pur_claim", 1, 9, 90 }, new Object[] { "pur_instock", 1, 4, 40 });
        HandCheckUtil.writeBackSrcBill(bills, "audit", "materialentryentity3", "3");
        assertLine(0, 8, 80, true);
        assertPayable(8, 80);
        // no order line: the line takes this check's totals
        assertLine(1, 4, 40, true);
        HandCheckUtil.writeBackSrcBill(bills, "delete", "materialentryentity3", "3");
        assertLine(0, 2, 20, true);
        assertPayable(2, 20);
        assertLine(1, 0, 0, false);
    }

    @Test
    void negativeRowsCountAbsoluteOnLineButReduceOrderPayable() {
        HandCheckUtil.writeBackSrcBill(check(new Object[] { "pur_instock", 0, -4, -40 }, new Object[] { "pur_instock", 0, -2, -20 }),
                "audit", "materialentryentity3", "3");
        assertLine(0, 8, 80, true);
        assertPayable(-4, -40);
    }

    @Test
    void workerOverloadsAccumulateOrTakeTheCheckOnConvert() {
        List<Long> bills = Arrays.asList((Long) instock.getPkValue());
        List<Long> entries = Arrays.asList(entry(0));
        Map<Long, BigDecimal> qty = Collections.singletonMap(entry(0), new BigDecimal(3));
        Map<Long, BigDecimal> amt = Collections.singletonMap(entry(0), new BigDecimal(30));
        BatchCheckUtil.writeBackSrcBill("pur_instock", bills, entries, qty, amt, "audit");
        assertLine(0, 5, 50, true);
        assertPayable(5, 50);
        BatchCheckUtil.writeBackSrcBill("pur_instock", bills, entries, qty, amt, "audit", true);
        assertLine(0, 3, 30, true);
        assertPayable(5, 50);
        BatchCheckUtil.writeBackSrcBill("pur_order", bills, entries, qty, amt, "audit", Collections.<Long>emptyList());
        assertLine(0, 3, 30, true);
    }

    @Test
    void mapPathCapsAtLineTotalsOrTakesTheCheckOnConvert() {
        DynamicObject[] bills = check(new Object[] { "pur_instock", 0, 6, 60 }, new Object[] { "pur_instock", 0, -4, -40 },
                new Object[] { "pur_instock", null, 5, 50 });
        BatchCheckUtil.writeBackSrcBill(bills, "materialentryentity3", "3", "audit", false);
        assertLine(0, 10, 100, true);
        assertPayable(2, 20);
        BatchCheckUtil.writeBackSrcBill(check(new Object[] { "pur_instock", 0, 3, 30 }), "materialentryentity3", "3", "audit", true);
        assertLine(0, 3, 30, true);
        BatchCheckUtil.writeBackSrcBill(check(new Object[] { "pur_instock", 0, 1, 10 }), "materialentryentity3", "3", "delete", false);
        assertLine(0, 2, 20, true);
    }

    @Test
    void purOrderPayableCappedAtOrderLineAndPooledDifferences() {
        DynamicObject[] bills = check(new Object[] { "pur_receipt", 0, 40, 400 }, new Object[] { "pur_receipt", 0, 70, 700 },
                new Object[] { "pur_claim", 0, 5, 50 });
        BatchCheckUtil.writeBackPurOrder(bills, "materialentryentity3", "3", "audit");
        assertPayable(100, 1000);
        BatchCheckUtil.writeBackSrcOrderBill(Collections.singletonMap("P1", new BigDecimal(30)), "unaudit");
        assertPayable(100, 970);
        BatchCheckUtil.writeBackPurOrder(bills, "materialentryentity3", "3", "delete");
        assertPayable(-10, -130);

        Map<String, BigDecimal> diff = new HashMap<>();
        diff.put(String.valueOf(entry(0)), new BigDecimal(30));
        diff.put(String.valueOf(entry(1)), BigDecimal.ZERO);
        BatchCheckUtil.writeBackSrcBill(diff, "pur_instock", "audit");
        assertLine(0, 2, 50, false);
        assertLine(1, 0, 0, false);
        BatchCheckUtil.writeBackSrcBill(diff, "pur_instock", "unaudit");
        assertLine(0, 2, 20, false);
    }
}
