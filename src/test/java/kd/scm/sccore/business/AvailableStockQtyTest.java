package kd.scm.sccore.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Available quantities of order and sales-out lines that count the ERP's received and in-stock quantities. */
class AvailableStockQtyTest {

    /**
     * Primary key of the order saved in setUp; queryOrder filters on it.
     */
    private long orderId;

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pur_order");
        order.set("billno", "PO-1");
        order.set("businesstype", 100110L);
        DynamicObject line = order.getDynamicObjectCollection("materialentry").addNew();
        line.set("poentryid", "700001");
        line.set("jointdatachannelid", "2002");
        line.set("basicqty", new BigDecimal("100"));
        line.set("sumrefundbaseqty", new BigDecimal("10"));
        line.set("iscontrolqty", true);
        line.set("saloutbaseqtyup", new BigDecimal("105"));
        line.set("relateoutstockbaseqty", new BigDecimal("30"));
        line.set("schedulebaseqty", new BigDecimal("50"));
        // The id is read from the object after saving, so this relies on save assigning it.
        orderId = (Long) save(order).getPkValue();
        // ERP: 25 received, 15 + 25 in stock on ERP line 700001
        erpBill("im_purreceivebill", 700001L, "25");
        // Two in-stock bills on the same ERP line add up to 40, the inBaseQtySum expected in
        // salOutRowsAndErpQty.
        erpBill("im_purinbill", 700001L, "15");
        erpBill("im_purinbill", 700001L, "25");
        // Switched on for every test; erpAboveOrderAndSwitchOff turns it off part way through.
        setErpStockQty(true);
    }

    @Test
    void orderAvailableQtyCountsErpQty() {
        List<DynamicObject> rows = queryOrder();
        // The custom result is keyed by this orderentryid, while the basic result below is keyed
        // by the poentryid string "700001".
        Long entryId = rows.get(0).getLong("orderentryid");
        // The expected 70 matches 100 ordered + 10 refunded - 40 in stock on the ERP, the larger
        // of 40 and relateoutstockbaseqty 30.
        assertQty("70", OrderAvailableStockQtyHelper.assembleOrderAvailableBasicCustomQty(rows, new HashMap<>()).get(entryId));
        assertQty("70", OrderAvailableStockQtyHelper.assembleOrderAvailableBasicQty(rows).get("700001"));
    }

    @Test
    void customSceneAndValueProperty() {
        List<DynamicObject> rows = queryOrder();
        Long entryId = rows.get(0).getLong("orderentryid");
        // validator: saloutbaseqtyup 105 + 10 - max(30, 40)
        assertQty("75", OrderAvailableStockQtyHelper.assembleOrderAvailableBasicCustomQty(rows,
                Collections.singletonMap("getvaluescene", "validator")).get(entryId));
        // consumed schedulebaseqty 50 beats the ERP's 40
        assertQty("60", OrderAvailableStockQtyHelper.assembleOrderAvailableBasicCustomQty(rows,
                Collections.singletonMap("valueproperty", "schedulebaseqty")).get(entryId));
        // This is the property name passed as valueproperty in the call above; there 100 + 10 - 50
        // gives the expected 60.
        assertEquals("schedulebaseqty", OrderAvailableStockQtyHelper.getTargetWriteBasicQtyProperty("scp_scheduledelivery"));
    }

    @Test
    void erpAboveOrderAndSwitchOff() {
        // A third in-stock bill raises the ERP total to 15 + 25 + 80 = 120, above the 110 the
        // order allows.
        erpBill("im_purinbill", 700001L, "80");
        List<DynamicObject> rows = queryOrder();
        Long entryId = rows.get(0).getLong("orderentryid");
        // 110 - 120 = -10: the custom result is expected to go below zero.
        assertQty("-10", OrderAvailableStockQtyHelper.assembleOrderAvailableBasicCustomQty(rows, new HashMap<>()).get(entryId));
        // The basic result for the same line is expected to stop at 0 rather than go negative.
        assertQty("0", OrderAvailableStockQtyHelper.assembleOrderAvailableBasicQty(rows).get("700001"));
        // With the parameter off, the ERP quantities are expected to stop counting.
        setErpStockQty(false);
        // 80 matches 110 - relateoutstockbaseqty 30.
        assertQty("80", OrderAvailableStockQtyHelper.assembleOrderAvailableBasicCustomQty(rows, new HashMap<>()).get(entryId));
        // 110 matches ordered 100 + refunded 10, with nothing taken off.
        assertQty("110", OrderAvailableStockQtyHelper.assembleOrderAvailableBasicQty(rows).get("700001"));
    }

    @Test
    void salOutRowsAndErpQty() {
        DynamicObject salOut = BusinessDataServiceHelper.newDynamicObject("pur_saloutstock");
        salOut.set("billno", "SO-1");
        salOut.set("businesstype", 100110L);
        for (String poEntryId : new String[] { "700001", "700002" }) {
            DynamicObject line = salOut.getDynamicObjectCollection("materialentry").addNew();
            line.set("poentryid", poEntryId);
            line.set("jointdatachannelid", "2002");
        }
        save(salOut);
        // Only id is selected, yet the rows below are expected to carry billno and businesstype.
        DynamicObject[] bills = BusinessDataServiceHelper.load("pur_saloutstock", "id",
                new QFilter[] { new QFilter("id", "=", salOut.getPkValue()) });
        List<DynamicObject> rows = SalOutStockAvailableBasicQtyHelper.getJointSalOutStockData(bills);
        // One row is expected per entry line.
        assertEquals(2, rows.size());
        assertEquals("SO-1", rows.get(0).getString("billno"));
        assertEquals(salOut.getPkValue(), rows.get(0).get("id"));
        // businesstype is expected back as a DynamicObject whose key is the id that was set.
        assertEquals(100110L, ((DynamicObject) rows.get(0).get("businesstype")).getPkValue());
        Map<String, Map<String, BigDecimal>> qty = SalOutStockAvailableBasicQtyHelper
                .assmibleSalOutStockAvailableBasicQty(rows, new HashMap<>());
        // 25 comes from the single receive bill; the in-stock 40 is 15 + 25.
        assertQty("25", qty.get("700001").get("receiveBaseQtySum"));
        assertQty("40", qty.get("700001").get("inBaseQtySum"));
        // A line with no ERP bills is expected to get 0 rather than be missing from the map.
        assertQty("0", qty.get("700002").get("inBaseQtySum"));
        // without the scene the call fails, which leaves no quantities
        DeleteServiceHelper.delete("scp_multijointscene",
                new QFilter[] { new QFilter("number", "=", "manualquerystockavailableqty") });
        assertTrue(SalOutStockAvailableBasicQtyHelper.assmibleSalOutStockAvailableBasicQty(rows, new HashMap<>()).isEmpty());
    }

    /**
     * Selects the properties the helper lists as required, joined with commas; the last two
     * arguments are passed as null and an empty map.
     */
    private List<DynamicObject> queryOrder() {
        return OrderAvailableStockQtyHelper.queryOrderData(new QFilter("id", "=", orderId),
                String.join(",", OrderAvailableStockQtyHelper.assmibleMustProperties()), null, new HashMap<>());
    }

    /**
     * One ERP bill per call, with a single billentry row tied to the order line through
     * srcbillentryid.
     */
    private static void erpBill(String entity, long lineId, String baseQty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        DynamicObject line = bill.getDynamicObjectCollection("billentry").addNew();
        line.set("srcbillentryid", lineId);
        line.set("baseqty", new BigDecimal(baseQty));
        save(bill);
    }

    /**
     * Relies on the store holding scm_param row 2 after reset. The flag is stored as the string
     * "true" or "false".
     */
    private static void setErpStockQty(boolean on) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle(2L, "scm_param");
        param.set("paramvalue", String.valueOf(on));
        save(param);
    }

    /**
     * compareTo ignores scale, so "70" equals 70.00. A null actual makes BigDecimal.compareTo
     * throw NullPointerException instead of failing the assertion.
     */
    private static void assertQty(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "got " + actual);
    }

    /**
     * Returns the same object it saved; callers read its id, which the save is expected to have
     * set.
     */
    private static DynamicObject save(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[] { bill });
        return bill;
    }
}
