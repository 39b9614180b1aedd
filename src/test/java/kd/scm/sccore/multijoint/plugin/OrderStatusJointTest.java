/*
 * Runs ScMultiDataHandleServiceHelper scenes that copy confirm and logistics status from purchase
 * orders and sales-out bills onto the ERP purchase orders they link to. setUp saves three ERP
 * orders, all with confirmstatus A: two pm_purorderbill rows and one pm_om_purorderbill row. It
 * also saves three pur_order bills whose lines point at them through pobillid and poentryid. These
 * are order (businesstype 100110, cfmstatus E), omOrder (100604, E) and otherOrder (100110, B).
 * Each test passes primary keys to a scene and then reads the affected ERP field by id through
 * erpValue.
 */
package kd.scm.sccore.multijoint.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;

/** Confirm and logistics status of the ERP's orders linked to the pushed orders, OM and non-OM. */
class OrderStatusJointTest {

    /**
     * ERP-side ids come from erpOrder and pur_order ids from order; each pair is linked by the
     * pobillid on the order's lines.
     */
    private long erpOrder;
    private long erpOmOrder;
    private long erpOtherOrder;
    private long order;
    private long omOrder;
    private long otherOrder;

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        erpOrder = erpOrder("pm_purorderbill");
        erpOmOrder = erpOrder("pm_om_purorderbill");
        erpOtherOrder = erpOrder("pm_purorderbill");
        order = order(100110L, "E", "C", erpOrder, "800001", "800011");
        omOrder = order(100604L, "E", "C", erpOmOrder, "800002");
        otherOrder = order(100110L, "B", "A", erpOtherOrder, "800003");
    }

    @Test
    void confirmStatusSplitByBusinessType() {
        Long[] pks = { order, omOrder, otherOrder };
        // All three orders go to the non-OM scene; only erpOrder is expected to change to D.
        // omOrder's ERP row and otherOrder's row, whose cfmstatus is B, stay A.
        ScMultiDataHandleServiceHelper.executeSceneHandle("orderautoconfirmstatus", pks);
        assertEquals("D", erpValue("pm_purorderbill", erpOrder, "confirmstatus"));
        assertEquals("A", erpValue("pm_om_purorderbill", erpOmOrder, "confirmstatus"));
        assertEquals("A", erpValue("pm_purorderbill", erpOtherOrder, "confirmstatus"));
        // The OM scene, given the same keys, is expected to set the ALERT value on the OM ERP
        // order only.
        ScMultiDataHandleServiceHelper.executeSceneHandle("omorderautoconfirmstatus", pks);
        assertEquals(ConfirmStatusEnum.ALERT.getVal(), erpValue("pm_om_purorderbill", erpOmOrder, "confirmstatus"));
    }

    @Test
    void noOrderInStatusSendsNothing() {
        // Each scene gets only orders it is expected to skip, and a null return is expected when
        // none qualifies.
        assertNull(ScMultiDataHandleServiceHelper.executeSceneHandle("orderautoconfirmstatus", new Long[] { otherOrder }));
        assertNull(ScMultiDataHandleServiceHelper.executeSceneHandle("omorderautoconfirmstatus", new Long[] { order }));
        // Nothing was sent, so the ERP row keeps the A set at creation.
        assertEquals("A", erpValue("pm_purorderbill", erpOtherOrder, "confirmstatus"));
    }

    @Test
    void logisticsStatusFromSalesOut() {
        Long[] pks = { salOut(100110L, "800001", "800003", "0"), salOut(100604L, "800002") };
        ScMultiDataHandleServiceHelper.executeSceneHandle("orderlogisticsstatus", pks);
        // Only erpOrder is expected to get C. The OM order and otherOrder's ERP row read as an
        // empty string because their logisticsstatus was never set.
        assertEquals("C", erpValue("pm_purorderbill", erpOrder, "logisticsstatus"));
        assertEquals("", erpValue("pm_om_purorderbill", erpOmOrder, "logisticsstatus"));
        assertEquals("", erpValue("pm_purorderbill", erpOtherOrder, "logisticsstatus"));
        ScMultiDataHandleServiceHelper.executeSceneHandle("omorderlogisticsstatus", pks);
        // The OM scene on the same keys is expected to set C on the OM ERP order.
        assertEquals("C", erpValue("pm_om_purorderbill", erpOmOrder, "logisticsstatus"));
    }

    @Test
    void logisticsNeedsExactlyOneStatus() {
        // Relies on the store holding scene row 6 after reset. Giving it two values, "B,C", is
        // expected to make the scene send nothing and leave logisticsstatus empty.
        DynamicObject scene = BusinessDataServiceHelper.loadSingle(6L, "scp_multijointscene");
        scene.set("valueoptions", "B,C");
        SaveServiceHelper.save(new DynamicObject[] { scene });
        assertNull(ScMultiDataHandleServiceHelper.executeSceneHandle("orderlogisticsstatus",
                new Long[] { salOut(100110L, "800001") }));
        assertEquals("", erpValue("pm_purorderbill", erpOrder, "logisticsstatus"));
    }

    /**
     * Sets only confirmstatus A; logisticsstatus stays unset, which is why it later reads as "".
     */
    private static long erpOrder(String entity) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("confirmstatus", "A");
        return save(bill);
    }

    /**
     * Every line gets the same pobillid, the ERP order id as a string, plus its own poentryid.
     */
    private static long order(long bizType, String cfmStatus, String logisticsStatus, long erpId, String... poEntryIds) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pur_order");
        bill.set("businesstype", bizType);
        bill.set("cfmstatus", cfmStatus);
        bill.set("logisticsstatus", logisticsStatus);
        for (String poEntryId : poEntryIds) {
            DynamicObject line = bill.getDynamicObjectCollection("materialentry").addNew();
            line.set("poentryid", poEntryId);
            line.set("pobillid", String.valueOf(erpId));
        }
        return save(bill);
    }

    /**
     * Sales-out lines carry only poentryid, so the scene has to reach the orders through that
     * value.
     */
    private static long salOut(long bizType, String... poEntryIds) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pur_saloutstock");
        bill.set("businesstype", bizType);
        for (String poEntryId : poEntryIds) {
            bill.getDynamicObjectCollection("materialentry").addNew().set("poentryid", poEntryId);
        }
        return save(bill);
    }

    /**
     * Selects just the one field of the row with that id and returns it as a string.
     */
    private static String erpValue(String entity, long id, String field) {
        return QueryServiceHelper.queryOne(entity, field, new QFilter[] { new QFilter("id", "=", id) }).getString(field);
    }

    /**
     * Returns the primary key as a Long, relying on the save having set id on the passed object.
     */
    private static long save(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[] { bill });
        return (Long) bill.getPkValue();
    }
}
