/*
 * Exercises PurModuleReceiptHelper in the in-memory store on two jobs. One fills the receiving
 * warehouse and location on module receipt lines from supplier/org warehouse rows. The other is
 * the unconfirm flow: it builds a delete request for linked downstream ERP bills, runs it through
 * ScMultiDataHandleServiceHelper.executeHandle, and passes the result to
 * moduleReceiptUnConfirmCallback. Assemble, execute and callback run in that order, because the
 * callback receives the result of executing the assembled request.
 */
package kd.scm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;

/** Module receipts against the ERP's warehouse settings and downstream bills. */
class ModuleReceiptErpTest {

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
    }

    @Test
    void warehouseAndLocationFromErp() {
        long org = save(base("bos_org"));
        long supplier = save(base("bd_supplier"));
        long bareSupplier = save(base("bd_supplier"));
        long warehouse = save(base("bd_warehouse"));
        long location = save(base("bd_location"));
        // The first supplier maps to both warehouse and location, the bare supplier to the
        // warehouse only; the third supplier below has no mapping row.
        erpWarehouse(supplier, org, warehouse, location);
        erpWarehouse(bareSupplier, org, warehouse, null);
        long receipt = receipt(supplier, org);
        long bareReceipt = receipt(bareSupplier, org);
        long otherReceipt = receipt(save(base("bd_supplier")), org);
        // The bills are loaded selecting just id before the helper fills them.
        DynamicObject[] bills = BusinessDataServiceHelper.load("pur_modulereceipt", "id",
                new QFilter[] { new QFilter("id", "in", Arrays.asList(receipt, bareReceipt, otherReceipt)) });
        PurModuleReceiptHelper.setwarehousebysupplierid(Arrays.asList(bills));
        // Saving is needed because loadLines reads the store, not these objects.
        SaveServiceHelper.save(bills);
        // Each receipt has two lines, so this checks that every line, not just the first, gets the
        // mapped values.
        for (DynamicObject line : loadLines(receipt)) {
            assertEquals(warehouse, line.getLong("recwarehouse_id"));
            assertEquals(location, line.getLong("reclocation_id"));
        }
        DynamicObject bareLine = loadLines(bareReceipt).get(0);
        assertEquals(warehouse, bareLine.getLong("recwarehouse_id"));
        // A null location in the mapping row leaves the location id at 0.
        assertEquals(0L, bareLine.getLong("reclocation_id"));
        // A supplier with no mapping row gets no warehouse.
        assertEquals(0L, loadLines(otherReceipt).get(0).getLong("recwarehouse_id"));
    }

    @Test
    void unconfirmDeletesErpBillsAndUnlinks() {
        long erpBill = erpBill("im_mdc_omcmplinbill", "A");
        long linked = linkedReceipt(erpBill, "im_mdc_omcmplinbill");
        // Empty id and empty type: a line with nothing downstream to delete.
        long unlinked = linkedReceipt(null, "");
        MultiDataHandleResult result = ScMultiDataHandleServiceHelper.executeHandle(
                PurModuleReceiptHelper.assembleUnConfirmDeleteDownStreamParam(rows(linked, unlinked)));
        PurModuleReceiptHelper.moduleReceiptUnConfirmCallback(result);
        // The status A bill is removed once the request runs and the callback processes the
        // result.
        assertFalse(QueryServiceHelper.exists("im_mdc_omcmplinbill", erpBill));
        DynamicObject line = loadLines(linked).get(0);
        // Unlinking writes a single space, not an empty string, to both fields.
        assertEquals(" ", line.getString("downstreambillid"));
        assertEquals(" ", line.getString("downstreambilltype"));
        // a cleared (blank) line is skipped, the still-linked one is requested
        long other = linkedReceipt(7L, "im_mdc_omcmplinbill");
        Map<String, Object> request = PurModuleReceiptHelper.assembleUnConfirmDeleteDownStreamParam(rows(linked, other)).getParamMap();
        // The stored string "7" comes back as a Long in ids, and moduleReceiptIds holds receipt
        // ids.
        assertEquals(Arrays.asList(7L), request.get("ids"));
        assertEquals(Collections.singleton(other), request.get("moduleReceiptIds"));
    }

    @Test
    void auditedErpBillStopsUnconfirm() {
        // Status C, unlike A in the previous test, makes the callback refuse.
        long erpBill = erpBill("im_purreceivebill", "C");
        long linked = linkedReceipt(erpBill, "im_purreceivebill");
        MultiDataHandleResult result = ScMultiDataHandleServiceHelper.executeHandle(
                PurModuleReceiptHelper.assembleUnConfirmDeleteDownStreamParam(rows(linked)));
        KDBizException e = assertThrows(KDBizException.class,
                () -> PurModuleReceiptHelper.moduleReceiptUnConfirmCallback(result));
        // The message names the ERP bill by its billno.
        assertTrue(e.getMessage().contains("ERP-1"), e.getMessage());
        assertTrue(QueryServiceHelper.exists("im_purreceivebill", erpBill));
        // The receipt line keeps its link to the ERP bill.
        assertEquals(String.valueOf(erpBill), loadLines(linked).get(0).getString("downstreambillid"));
        // rows without a downstream bill build no request
        assertNull(PurModuleReceiptHelper.assembleUnConfirmDeleteDownStreamParam(rows(linkedReceipt(null, "im_purreceivebill"))));
    }

    /**
     * number is set to the entity name so each saved base record has one.
     */
    private static DynamicObject base(String entity) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("number", entity);
        return bill;
    }

    /**
     * location is a Long so a mapping row can carry no location.
     */
    private static void erpWarehouse(long supplier, long org, long warehouse, Long location) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("im_supplierwarehouse");
        row.set("supplier", supplier);
        row.set("org", org);
        row.set("warehouse", warehouse);
        row.set("location", location);
        save(row);
    }

    private static long receipt(long supplier, long org) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pur_modulereceipt");
        bill.set("supplier", supplier);
        bill.set("org", org);
        bill.set("jointdatachannelid", "2002");
        // Two lines per receipt so the warehouse test can check each line.
        bill.getDynamicObjectCollection("materialentry").addNew();
        bill.getDynamicObjectCollection("materialentry").addNew();
        return save(bill);
    }

    private static long erpBill(String entity, String billStatus) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", "ERP-1");
        bill.set("billstatus", billStatus);
        bill.getDynamicObjectCollection("billentry").addNew();
        return save(bill);
    }

    private static long linkedReceipt(Long erpBill, String type) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pur_modulereceipt");
        DynamicObject line = bill.getDynamicObjectCollection("materialentry").addNew();
        line.set("downstreambilltype", type);
        // A null ERP id becomes an empty string, as on a line never linked.
        line.set("downstreambillid", erpBill == null ? "" : String.valueOf(erpBill));
        return save(bill);
    }

    private static List<DynamicObject> rows(Long... receipts) {
        // Selecting entry fields under aliases returns one flat row per receipt line, ordered by
        // receipt id. That row shape is what the assemble method is given.
        return QueryServiceHelper.query("pur_modulereceipt",
                "id,materialentry.downstreambillid downstreambillid,materialentry.downstreambilltype downstreambilltype",
                new QFilter[] { new QFilter("id", "in", Arrays.asList(receipts)) }, "id");
    }

    private static List<DynamicObject> loadLines(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pur_modulereceipt").getDynamicObjectCollection("materialentry");
    }

    private static long save(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[] { bill });
        // After save the bill carries its new primary key, which is read back here.
        return (Long) bill.getPkValue();
    }
}
