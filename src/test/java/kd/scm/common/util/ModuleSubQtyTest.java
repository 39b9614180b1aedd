/*
 * Checks that module receipt and module delivery write-backs move the six sub-quantity totals on a
 * module list line. One list line, keyed by subsrcbillentryid M1, starts at 5/60 receipt, 1/12
 * return and 2/24 outstock. Each test builds one-line bills whose mainbillentryid names that line,
 * runs a helper with an operation, and reloads the list line to compare all six totals.
 */
package kd.scm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** PurModuleReceiptHelper.writeBackModuleDeliverySubQty / writeBackModulereceiptSubQty. */
public class ModuleSubQtyTest {

    /**
     * Quantity and base-quantity pairs, in the order that both the start values and assertTotals
     * use.
     */
    private static final String[] FIELDS = { "receiptsubqty", "receiptsubbaseqty", "returnsubqty", "returnsubbaseqty",
            "outstocksubqty", "outstocksubbaseqty" };

    private DynamicObject moduleList;

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        moduleList = BusinessDataServiceHelper.newDynamicObject("pur_modulelist");
        moduleList.set("billno", "ML-1");
        DynamicObject e = moduleList.getDynamicObjectCollection("materialentry").addNew();
        e.set("subsrcbillentryid", "M1");
        // Start values line up with FIELDS by position.
        int[] start = { 5, 60, 1, 12, 2, 24 };
        for (int i = 0; i < FIELDS.length; i++) {
            e.set(FIELDS[i], new BigDecimal(start[i]));
        }
        SaveServiceHelper.save(new DynamicObject[] { moduleList });
    }

    private DynamicObject bill(String entity, String receiptType, String mainEntryId, String qtyKey, int qty, String baseKey, int baseQty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", entity + receiptType);
        // Delivery bills pass null and so carry no receipttype.
        if (receiptType != null) {
            bill.set("receipttype", receiptType);
        }
        DynamicObject e = bill.getDynamicObjectCollection("materialentry").addNew();
        e.set("mainbillentryid", mainEntryId);
        e.set(qtyKey, new BigDecimal(qty));
        e.set(baseKey, new BigDecimal(baseQty));
        SaveServiceHelper.save(new DynamicObject[] { bill });
        return bill;
    }

    private void assertTotals(int... expected) {
        DynamicObject e = BusinessDataServiceHelper.loadSingle(moduleList.getPkValue(), "pur_modulelist")
                .getDynamicObjectCollection("materialentry").get(0);
        for (int i = 0; i < FIELDS.length; i++) {
            // compareTo ignores scale, so 7 equals 7.00; the field name is the failure message.
            assertEquals(0, new BigDecimal(expected[i]).compareTo(e.getBigDecimal(FIELDS[i])), FIELDS[i]);
        }
    }

    @Test
    void receiptAddsOnAuditAndSubtractsOtherwise() {
        DynamicObject receipt = bill("pur_modulereceipt", "0", "M1", "receiptqty", 2, "receiptbasicqty", 24);
        // Receipt type 0 adds 2/24 to the receipt pair: 5+2 = 7 and 60+24 = 84, leaving the other
        // pairs as they were.
        PurModuleReceiptHelper.writeBackModulereceiptSubQty("audit", new DynamicObject[] { receipt });
        assertTotals(7, 84, 1, 12, 2, 24);
        PurModuleReceiptHelper.writeBackModulereceiptSubQty("unaudit", new DynamicObject[] { receipt });
        assertTotals(5, 60, 1, 12, 2, 24);
    }

    @Test
    void returnTypesMoveReturnTotals() {
        DynamicObject ret = bill("pur_modulereceipt", "1", "M1", "receiptqty", 2, "receiptbasicqty", 24);
        DynamicObject ret3 = bill("pur_modulereceipt", "3", "M1", "receiptqty", 1, "receiptbasicqty", 12);
        PurModuleReceiptHelper.writeBackModulereceiptSubQty("audit", new DynamicObject[] { ret });
        PurModuleReceiptHelper.writeBackModulereceiptSubQty("audit", new DynamicObject[] { ret3 });
        // Types 1 and 3 both land in the return pair: 1+2+1 = 4 and 12+24+12 = 48.
        assertTotals(5, 60, 4, 48, 2, 24);
    }

    @Test
    void deliveryMovesOnlyOutstockTotals() {
        DynamicObject delivery = bill("scp_moduledelivery", null, "M1", "qty", 3, "basicqty", 36);
        // The delivery's qty and basicqty go to the outstock pair: 2+3 = 5 and 24+36 = 60.
        PurModuleReceiptHelper.writeBackModuleDeliverySubQty("audit", new DynamicObject[] { delivery });
        assertTotals(5, 60, 1, 12, 5, 60);
        // an entry of another module list line changes nothing
        DynamicObject other = bill("scp_moduledelivery", null, "M9", "qty", 3, "basicqty", 36);
        PurModuleReceiptHelper.writeBackModuleDeliverySubQty("unaudit", new DynamicObject[] { other });
        assertTotals(5, 60, 1, 12, 5, 60);
    }
}
