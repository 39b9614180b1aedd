/*
 * Checks that PurSupplierContacterUtils.setSupplierContacter fills a bill's contact with the
 * scp_bizperson whose scpuser is the enabled admin of the bill's business partner. That partner is
 * reached either directly through bizpartner or through the supplier's bizpartner. Setup stores
 * two partners, their partner users, matching bos_user rows and one business person per user. This
 * lets the chain from partner user to user to business person be followed for each.
 */
package kd.scm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** PurSupplierContacterUtils.setSupplierContacter. */
public class SupplierContacterTest {

    private DynamicObject supplier;

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        DynamicObject bp21 = newObj("bos_bizpartner", "number", "BP21");
        DynamicObject bp22 = newObj("bos_bizpartner", "number", "BP22");
        save(bp21, bp22);
        supplier = newObj("bd_supplier", "number", "S11");
        // The supplier's partner is BP21, so a bill holding only the supplier reaches BP21's
        // users.
        supplier.set("bizpartner", bp21);
        // BP21: a disabled admin (31) and an enabled admin (32); BP22: an enabled user who is not admin (33)
        save(supplier, partnerUser(bp21, 31L, true, false), partnerUser(bp21, 32L, true, true),
                partnerUser(bp22, 33L, false, true));
        // Users and business persons reuse the partner users' ids 31 to 33 so each can be matched.
        save(newObj("bos_user", "id", 31L), newObj("bos_user", "id", 32L), newObj("bos_user", "id", 33L));
        save(newObj("scp_bizperson", "number", "P31", "scpuser", 31L), newObj("scp_bizperson", "number", "P32", "scpuser", 32L),
                newObj("scp_bizperson", "number", "P33", "scpuser", 33L));
    }

    private static DynamicObject newObj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static DynamicObject partnerUser(DynamicObject bp, Long user, boolean admin, boolean enable) {
        // In these tests only a partner user with both isadmin and enable true is picked as
        // contact.
        return newObj("bos_bizpartneruser", "bizpartner", bp, "user", user, "isadmin", admin, "enable", enable);
    }

    private static void save(DynamicObject... objs) {
        SaveServiceHelper.save(objs);
    }

    @Test
    void setsEnabledAdminOfPartnerAsContact() {
        DynamicObject newBill = newObj("pur_order", "billno", "PO-1", "supplier", supplier);
        DynamicObject savedBill = newObj("pur_order", "billno", "PO-2", "bizpartner", supplier.getDynamicObject("bizpartner"));
        // BP22 is loaded by number, selecting only id, to be the third bill's partner.
        DynamicObject otherBill = newObj("pur_order", "billno", "PO-3", "bizpartner", BusinessDataServiceHelper
                .load("bos_bizpartner", "id", new QFilter[] { new QFilter("number", "=", "BP22") })[0]);
        // newBill stays unsaved so the test can check that an id gets assigned.
        save(savedBill, otherBill);
        ExtendedDataEntity[] entities = { new ExtendedDataEntity(newBill), new ExtendedDataEntity(savedBill),
                new ExtendedDataEntity(otherBill) };
        PurSupplierContacterUtils.setSupplierContacter(entities, "supcontacter", "supcontacter_id");

        // the new bill gets an id, and the partner's enabled admin (user 32) through its supplier
        assertNotEquals(0L, newBill.getLong("id"));
        assertEquals("P32", newBill.getDynamicObject("supcontacter").getString("number"));
        assertEquals("P32", savedBill.getDynamicObject("supcontacter").getString("number"));
        // a partner without an enabled admin leaves the bill alone
        assertNull(otherBill.getDynamicObject("supcontacter"));
    }

    @Test
    void billWithoutPartnerIsLeftAlone() {
        DynamicObject bill = newObj("pur_order", "billno", "PO-9");
        PurSupplierContacterUtils.setSupplierContacter(new ExtendedDataEntity[] { new ExtendedDataEntity(bill) },
                "supcontacter", "supcontacter_id");
        // With neither supplier nor partner, no id is assigned and no contact is set.
        assertEquals(0L, bill.getLong("id"));
        assertNull(bill.getDynamicObject("supcontacter"));
    }
}
