/*
 * Saves instock bills at audit status with chosen line statuses, runs updateBillStatus on a
 * freshly loaded copy, saves it, and reads the stored status back.
 */
package kd.scm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;

/** BatchCheckUtil.updateBillStatus. */
class BillStatusTest {

    @BeforeEach
    void reset() {
        MemoryStore.reset();
    }

    /**
     * Each argument becomes one materialentry line with that entrystatus.
     */
    private static Object saveBill(String... entryStatuses) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pur_instock");
        bill.set("billstatus", BillStatusEnum.AUDIT.getVal());
        for (String status : entryStatuses) {
            bill.getDynamicObjectCollection("materialentry").addNew().set("entrystatus", status);
        }
        return ((DynamicObject) SaveServiceHelper.save(new DynamicObject[] { bill })[0]).getPkValue();
    }

    private static String closeAndReadBack(Object pk) {
        // Loading anew and reloading after the save means the assertion sees what was persisted,
        // not the in-memory object.
        DynamicObject[] bills = { BusinessDataServiceHelper.loadSingle(pk, "pur_instock") };
        BatchCheckUtil.updateBillStatus(bills);
        SaveServiceHelper.save(bills);
        return BusinessDataServiceHelper.loadSingle(pk, "pur_instock").getString("billstatus");
    }

    @Test
    void billClosesOnlyWhenEveryLineIsClosed() {
        String closed = BillEntryStatusEnum.CLOSED.getVal();
        assertEquals(BillStatusEnum.CLOSED.getVal(), closeAndReadBack(saveBill(closed, closed)));
        // One open line, with status A, keeps the bill at audit.
        assertEquals(BillStatusEnum.AUDIT.getVal(), closeAndReadBack(saveBill(closed, "A")));
        // With no lines at all the bill still closes, since no line is open.
        assertEquals(BillStatusEnum.CLOSED.getVal(), closeAndReadBack(saveBill()));
    }
}
