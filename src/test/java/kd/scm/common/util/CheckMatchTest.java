/*
 * Builds a stored pur_handcheck form, wraps it in a FormDataModel, and runs the match-filling
 * methods of BatchCheckUtil and HandCheckUtil. It then reads summary-row fields back as one
 * slash-joined string. Details are summed per group key and compared with each summary row's qty
 * and taxamount under a scheme or mode code.
 */
package kd.scm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.check.HandCheckUtil;

// The summary rows of the check form get the matched totals and a check status
class CheckMatchTest {

    @BeforeEach
    void reset() {
        MemoryStore.reset();
    }

    private static DynamicObject stored(DynamicObject o) {
        // Saves, then reloads by pk and entity name, so the model works on the stored copy.
        SaveServiceHelper.save(new DynamicObject[] { o });
        return BusinessDataServiceHelper.loadSingle(o.getPkValue(), o.getDataEntityType().getName());
    }

    /** A stored hand-check form: summary rows {groupkey, qty, taxamount}, detail rows {groupkey3, outqty3, outtaxamount3}. */
    private static IDataModel model(Object[][] sums, Object[][] details) {
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("pur_handcheck");
        for (Object[] r : sums) {
            add(form, "sumentryentity", r, "groupkey", "qty", "taxamount");
        }
        for (Object[] r : details) {
            add(form, "materialentryentity3", r, "groupkey3", "outqty3", "outtaxamount3");
        }
        return new FormDataModel(stored(form));
    }

    private static void add(DynamicObject form, String entry, Object[] values, String... fields) {
        DynamicObject row = form.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < fields.length; i++) {
            // The first value is kept as the group key; the rest go through toString into
            // BigDecimal, so ints and long digit strings both work.
            row.set(fields[i], i == 0 ? values[i] : new BigDecimal(values[i].toString()));
        }
    }

    private static String row(IDataModel model, int i, String fields) {
        List<String> out = new ArrayList<>();
        for (String f : fields.split("/")) {
            Object v = model.getEntryRowEntity("sumentryentity", i).get(f);
            // Decimals are cut to their int part, so 70.00 prints as 70; other values, including
            // an empty status, print through String.valueOf.
            out.add(v instanceof BigDecimal ? String.valueOf(((BigDecimal) v).intValue()) : String.valueOf(v));
        }
        return String.join("/", out);
    }

    private static DynamicObject scheme(String nodifftype) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("pur_checkscheme");
        scheme.set("nodifftype", nodifftype);
        return stored(scheme);
    }

    @Test
    void modelDetailsFillSummaryRowsByGroup() {
        IDataModel model = model(new Object[][] { { "G1", 7, 70 }, { "G2", 6, 60 }, { "G3", 1, 10 } },
                new Object[][] { { "G1", 3, 30 }, { "G1", 4, 40 }, { "G2", 5, 50 } });
        BatchCheckUtil.fillMatchData(model, scheme("1"), "materialentryentity3", "3", true);
        String f = "cfmqty/outqty/cfmamt/outtaxamount/checkstatus/diffqty/diffamt";
        // G1: details 3 + 4 = 7 and 30 + 40 = 70 equal the summary, giving status 1 and no
        // difference.
        assertEquals("7/7/70/70/1/0/0", row(model, 0, f));
        // G2: details 5 and 50 against 6 and 60 give status 2, with differences of detail minus
        // summary, -1 and -10.
        assertEquals("6/5/60/50/2/-1/-10", row(model, 1, f));
        // G3 has no details, so every number is 0 and the status is left empty.
        assertEquals("0/0/0/0//0/0", row(model, 2, f));
        // amount-only scheme: a quantity difference alone is no difference
        model = model(new Object[][] { { "G2", 6, 50 } }, new Object[][] { { "G2", 5, 50 } });
        BatchCheckUtil.fillMatchData(model, scheme("2"), "materialentryentity3", "3", true);
        // The amounts 50 and 50 agree, so the status is 1 and diffqty stays 0 despite quantities 6
        // and 5.
        assertEquals("1/0", row(model, 0, "checkstatus/diffqty"));
    }

    @Test
    void cachedDetailsFillSupplierSideAndSkipRowsWithoutGroup() {
        IDataModel model = model(new Object[][] { { "G2", 6, 60 } }, new Object[0][]);
        List<Map<String, Object>> cache = new ArrayList<>();
        // Only the G2 detail can land on the row; the null-keyed and empty-keyed details must be
        // passed over without error.
        for (Object key : new Object[] { "G2", null, "" }) {
            Map<String, Object> detail = new HashMap<>();
            detail.put("groupkey3", key);
            detail.put("inqty3", new BigDecimal(5));
            detail.put("intaxamount3", new BigDecimal(50));
            cache.add(detail);
        }
        HandCheckUtil.fillMatchData(model, cache, "3", false);
        // With false the in-side fields are filled: 5 and 50 against 6 and 60 give status 2, with
        // differences 1 and 10, this time summary minus detail.
        assertEquals("5/5/50/50/2/1/10", row(model, 0, "cfmqty/inqty/cfmamt/intaxamount/checkstatus/diffqty/diffamt"));
    }

    @Test
    void rowDataComparesQuantityOnlyAndRejectsThirteenDigitTotals() {
        IDataModel model = model(new Object[][] { { "G1", 5, 50 } }, new Object[0][]);
        BatchCheckUtil.fillMatchRowData(model, Collections.singletonMap("G1", new BigDecimal(5)),
                Collections.singletonMap("G1", new BigDecimal(40)), "sumentryentity", "", "outqty", "outtaxamount", "3", true);
        // Mode 3 compares only quantity: 5 equals 5, so the status is 1 although the amount 40
        // differs from 50.
        assertEquals("1/5/40", row(model, 0, "checkstatus/outqty/outtaxamount"));
        // A quantity of 10^13 is too large and must be rejected with KDBizException.
        IDataModel big = model(new Object[][] { { "G1", "10000000000000", 50 } }, new Object[0][]);
        assertThrows(KDBizException.class, () -> BatchCheckUtil.fillMatchRowData(big, Collections.emptyMap(),
                Collections.emptyMap(), "sumentryentity", "", "outqty", "outtaxamount", "1", true));
    }
}
