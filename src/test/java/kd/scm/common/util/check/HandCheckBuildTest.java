/*
 * Exercises HandCheckUtil against an in-memory store. setUp saves one material and a pur_instock
 * bill with two entries that differ only in unmatched quantity (10 and 0). The details and
 * relations helpers turn these into the query rows and check relations that the build methods
 * take. The match and unmatch tests read back the rows the builds put in the PageCache, with the
 * suffix 3 added to every field name. The virtual-data test fills org and actual bill number on
 * plain maps and on a FormDataModel entry.
 */
package kd.scm.common.util.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.PageCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** HandCheckUtil: building and caching the check rows, and buildVirtualData. */
public class HandCheckBuildTest {

    private DynamicObject instock;
    private FormDataModel model;
    private PageCache pageCache;

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("name", "Bolt");
        SaveServiceHelper.save(new DynamicObject[] { material });
        instock = BusinessDataServiceHelper.newDynamicObject("pur_instock");
        instock.set("billno", "IN-1");
        // Entry S10 is open for all 10 units and S0 for none. Both have tax amount 113 at tax
        // price 11.3, so a matched quantity q is worth q × 11.3.
        for (int unmatch : new int[] { 10, 0 }) {
            DynamicObject e = instock.getDynamicObjectCollection("materialentry").addNew();
            e.set("srcentryid", "S" + unmatch);
            e.set("material", material);
            e.set("qty", new BigDecimal(10));
            e.set("unmatchqty", new BigDecimal(unmatch));
            e.set("taxamount", new BigDecimal(113));
            e.set("taxprice", new BigDecimal("11.3"));
        }
        SaveServiceHelper.save(new DynamicObject[] { instock });
        // The hand-check model and cache are new for each test, and the build calls write their
        // rows into pageCache.
        model = new FormDataModel(BusinessDataServiceHelper.newDynamicObject("pur_handcheck"));
        pageCache = new PageCache();
    }

    private List<DynamicObject> details() {
        // Aliases the entry fields to the names the build methods read, and adds constants: every
        // row gets group key G1 and precisions of 2. materialname is null, so the material's own
        // name, Bolt, is expected to be filled in. Rows are ordered by the entry seq field.
        return new ArrayList<>(QueryServiceHelper.query("pur_instock", "materialentry.id entryid,materialentry.srcentryid srcentryid,"
                + "'G1' groupkey,materialentry.material material,null materialname,materialentry.qty qty,"
                + "materialentry.unmatchqty unmatchqty,materialentry.taxamount taxamount,materialentry.taxprice taxprice,"
                + "materialentry.dctrate dctrate,2 amtprecision,2 priceprecision", null, "materialentry.seq"));
    }

    /**
     * Saves one relation per quantity against the given entry, with bill number FH00 plus the
     * quantity (5 gives FH005). It then returns every relation in the store, with qty repeated as
     * salQty.
     */
    private DynamicObjectCollection relations(String entryId, int... qtys) {
        for (int qty : qtys) {
            DynamicObject r = BusinessDataServiceHelper.newDynamicObject("pur_checkrelation");
            r.set("srcentryid", entryId);
            r.set("billno", "FH00" + qty);
            r.set("qty", new BigDecimal(qty));
            SaveServiceHelper.save(new DynamicObject[] { r });
        }
        return QueryServiceHelper.query("pur_checkrelation", "srcentryid,billno,qty,qty salQty", null);
    }

    /**
     * Compares numerically, so 90.4 and 90.40 count as equal. A null actual becomes the text null
     * and fails with NumberFormatException rather than an assertion error.
     */
    private static void eq(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), "got " + actual);
    }

    @Test
    void buildMatchDataCachesMatchedRows() {
        List<DynamicObject> details = details();
        DynamicObjectCollection rel = relations(details.get(0).getString("entryid"), 5, 3);
        // Relations 5 and 3 go on the first entry. The fully matched entry is left out, so only
        // one row is cached under group G1.
        HandCheckUtil.buildMatchData(model, pageCache, details, rel, "materialentryentity3", null, "3");

        List<Map<String, Object>> rows = HandCheckUtil.getAllDetailCache(pageCache);
        assertEquals(Collections.singletonList("G1"), HandCheckUtil.getGroupKeyCache(pageCache));
        assertEquals(1, rows.size());
        Map<String, Object> row = rows.get(0);
        // Traced: outqty 5 + 3 = 8, diffqty 8 − 10 = −2, outtaxamount 8 × 11.3 = 90.40 and diffamt
        // 90.40 − 113 = −22.60. The group key is the source entry id S10 with a trailing dash.
        eq("10", row.get("qty3"));
        assertEquals("Bolt", row.get("materialname3"));
        assertEquals("S10-", row.get("materialgroupkey3"));
        eq("8", row.get("outqty3"));
        eq("-2", row.get("diffqty3"));
        assertEquals("2", row.get("checkstatus3"));
        // Bill numbers and bill:qty pairs are joined with commas, in the order in which the
        // relations were saved.
        assertEquals("FH005,FH003", row.get("outbillno3"));
        assertEquals("FH005:5,FH003:3", row.get("matchdetail3"));
        eq("90.40", row.get("outtaxamount3"));
        eq("-22.60", row.get("diffamt3"));

        // with showmatched the fully matched row is shown too; no relations means nothing matched
        pageCache.put("showmatched", "true");
        HandCheckUtil.buildMatchData(model, pageCache, details, null, "materialentryentity3", null, "3");
        rows = HandCheckUtil.getDetailCache(pageCache, "G1");
        assertEquals(2, rows.size());
        // With no relations nothing is matched, so out quantity and out amount are 0 and diffamt
        // is 0 − 113.
        eq("0", rows.get(0).get("outqty3"));
        eq("-113", rows.get(0).get("diffamt3"));

        // an empty list leaves the cache as it was
        HandCheckUtil.buildUnMatchData(model, pageCache, new ArrayList<>(), "materialentryentity3", null, "3");
        assertEquals(2, HandCheckUtil.getAllDetailCache(pageCache).size());
    }

    @Test
    void buildUnMatchDataTakesWholeQty() {
        // No relations are passed here. The open entry is confirmed for its whole 10 units at 113,
        // so the difference is 0, and the entry with no open quantity is dropped. Its status is 1,
        // against 2 for the partly matched row above.
        HandCheckUtil.buildUnMatchData(model, pageCache, details(), "materialentryentity3", null, "3");
        List<Map<String, Object>> rows = HandCheckUtil.getAllDetailCache(pageCache);
        assertEquals(1, rows.size());
        eq("10", rows.get(0).get("cfmqty3"));
        assertEquals("1", rows.get(0).get("checkstatus3"));
        eq("113", rows.get(0).get("outtaxamount3"));
        eq("0", rows.get(0).get("diffamt3"));
    }

    /** A virtual line (srcinsentryid) and the actual line of another bill on the same order line, on bills of type. */
    private String virtualLine(String type) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", type);
        SaveServiceHelper.save(new DynamicObject[] { org });
        DynamicObject actual = BusinessDataServiceHelper.newDynamicObject(type);
        actual.set("billno", "IN-002");
        actual.set("org", org);
        DynamicObject ae = actual.getDynamicObjectCollection("materialentry").addNew();
        ae.set("poentryid", "P1");
        ae.set("srcentryid", "7001");
        DynamicObject virtual = BusinessDataServiceHelper.newDynamicObject(type);
        DynamicObject ve = virtual.getDynamicObjectCollection("materialentry").addNew();
        ve.set("poentryid", "P1");
        ve.set("srcinsentryid", "7001");
        SaveServiceHelper.save(new DynamicObject[] { actual, virtual });
        return ve.getString("id");
    }

    /**
     * Reads back the id of the org that virtualLine saved for a bill type.
     */
    private static Object orgId(String number) {
        return QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] { new QFilter("number", "=", number) }).get("id");
    }

    @Test
    void buildVirtualDataFillsOrgAndActualBillNo() {
        String entryId = virtualLine("pur_instock");
        Object orgId = orgId("pur_instock");
        Map<String, Object> detail = new HashMap<>();
        detail.put("srcbilltype1", "pur_instock");
        detail.put("poentryid1", "P1");
        detail.put("entryid1", entryId);
        // other holds the same line data but names pur_receipt as its source bill type, so the
        // call for pur_instock must leave it alone.
        Map<String, Object> other = new HashMap<>(detail);
        other.put("srcbilltype1", "pur_receipt");
        // The list form reads fields with suffix 1 and writes invorg1 and actbillno1 into the same
        // maps.
        HandCheckUtil.buildVirtualData(new ArrayList<>(java.util.Arrays.asList(detail, other)), "pur_instock", "1");
        eq(orgId.toString(), detail.get("invorg1"));
        assertEquals("IN-002", detail.get("actbillno1"));
        assertFalse(other.containsKey("invorg1"));

        DynamicObjectCollection rows = model.getEntryEntity("materialentryentity4");
        DynamicObject row = rows.addNew();
        row.set("srcbilltype4", "pur_instock");
        row.set("poentryid4", "P1");
        row.set("entryid4", entryId);
        // The second model row differs only in its bill type and must keep a null org.
        rows.addNew().set("srcbilltype4", "pur_receipt");
        // In the model form the org is set as a reference, so the check compares its primary key.
        HandCheckUtil.buildVirtualData(model, "pur_instock", "materialentryentity4");
        assertEquals(orgId, model.getEntryRowEntity("materialentryentity4", 0).getDynamicObject("invorg4").getPkValue());
        assertEquals("IN-002", model.getValue("actbillno4", 0));
        assertNull(model.getEntryRowEntity("materialentryentity4", 1).getDynamicObject("invorg4"));

        // The same lookup is expected for pur_return and scp_instock. Each pass saves a new org
        // and bill pair under its own type, and the map copies other, so only the type and entry
        // id change.
        for (String type : new String[] { "pur_return", "scp_instock" }) {
            Map<String, Object> virtual = new HashMap<>(other);
            virtual.put("srcbilltype1", type);
            virtual.put("entryid1", virtualLine(type));
            HandCheckUtil.buildVirtualData(Collections.singletonList(virtual), type, "1");
            eq(orgId(type).toString(), virtual.get("invorg1"));
            assertEquals("IN-002", virtual.get("actbillno1"));
        }
    }
}
