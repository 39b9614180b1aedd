/*
 * Builds one-line ERP bills with a given verified quantity and can link them to a target row
 * through the BOTP tracker. HandCheckUtil.getVerifyRowMessage then gets a stored pur_handcheck
 * entry, with suffix 3, that points at that ERP line. Each test checks the succed flag and message
 * of the result map: a passing selection gives an empty message and a rejected one gives the
 * INVALID text. Each test starts from a reset store with API config 2 enabled.
 */
package kd.scm.common.util.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A hand-check selection is verified against the ERP's bills and accounts payable before a check bill is made. */
class HandCheckVerifyTest {

    /**
     * The expected message for every rejected selection in these tests.
     */
    private static final String INVALID = "选择的数据已经失效，无法生成对账单，请刷新后再操作";

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        DynamicObject config = BusinessDataServiceHelper.loadSingle(2L, "scm_apiconfig");
        config.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] { config });
    }

    @Test
    void trackedUnverifiedSelectionPasses() {
        // Verified quantity 0 and a link to row 9001, the same id as the selection's entryid3,
        // give success.
        long[] erpLine = erpLine("im_purinbill", "0", 9001L);
        Map<String, Object> result = HandCheckUtil.getVerifyRowMessage(select("pur_instock", erpLine, 100110L, "9001"), "3");
        assertEquals(Boolean.TRUE, result.get("succed"));
        assertEquals("", result.get("message"));
    }

    @Test
    void verifiedReceiptReturnIsRejected() {
        // the ERP bill still flows on (to row 9002), but AP has verified it
        long[] erpLine = erpLine("im_purreceivebill", "5", 9002L);
        // A verified quantity of 5 makes the check fail here, even though the line is linked on.
        Map<String, Object> result = HandCheckUtil.getVerifyRowMessage(
                select("scp_receipt_return", erpLine, 100110L, "9001"), "3");
        assertEquals(Boolean.FALSE, result.get("succed"));
        assertEquals(INVALID, result.get("message"));
        // a row that traces to its source does not undo the verification failure
        erpLine = erpLine("im_purinbill", "5", 9001L);
        result = HandCheckUtil.getVerifyRowMessage(select("pur_instock", erpLine, 100110L, "9001"), "3");
        assertEquals(Boolean.FALSE, result.get("succed"));
        assertEquals(INVALID, result.get("message"));
    }

    @Test
    void untrackedRowFailsUnlessGoods() {
        long[] erpLine = erpLine("im_purreceivebill", "0", null);
        // With no link, business type 100110 is rejected while 100140 passes on the same line.
        assertEquals(INVALID, HandCheckUtil.getVerifyRowMessage(select("pur_receipt", erpLine, 100110L, "9001"), "3")
                .get("message"));
        assertEquals(Boolean.TRUE, HandCheckUtil.getVerifyRowMessage(select("pur_receipt", erpLine, 100140L, "9001"), "3")
                .get("succed"));
    }

    /** An ERP bill with one line, linked on to target row tracked (if any). */
    private static long[] erpLine(String entity, String verifiedQty, Long tracked) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        DynamicObject line = bill.getDynamicObjectCollection("billentry").addNew();
        line.set("verifiedqty", new BigDecimal(verifiedQty));
        SaveServiceHelper.save(new DynamicObject[] { bill });
        // The casts expect the store to assign Long keys to both the bill and its line. The pair
        // holds the bill id first, then the line id.
        long[] ids = { (Long) bill.getPkValue(), (Long) line.getPkValue() };
        if (tracked != null) {
            // The link runs from this bill and line to pur_receipt bill 1 at row tracked.
            BFTrackerServiceHelper.addLink(entity, ids[0], ids[1], "pur_receipt", 1L, tracked);
        }
        return ids;
    }

    /**
     * Saves and then reloads the bill, so the check sees the stored entry rows. The ERP ids are
     * written as strings.
     */
    private static List<DynamicObject> select(String srcBillType, long[] erpLine, long bizType, String entryId) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pur_handcheck");
        DynamicObject row = bill.getDynamicObjectCollection("materialentryentity3").addNew();
        row.set("srcbilltype3", srcBillType);
        row.set("srcbillid3", String.valueOf(erpLine[0]));
        row.set("srcentryid3", String.valueOf(erpLine[1]));
        row.set("entryid3", entryId);
        row.set("businesstype_in3", bizType);
        SaveServiceHelper.save(new DynamicObject[] { bill });
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pur_handcheck")
                .getDynamicObjectCollection("materialentryentity3");
    }
}
