/*
 * Exercises the check-mapping services against an in-memory store. Each test starts from a reset
 * MemoryStore holding fresh org, supplier and material records, builds audited bills through small
 * builders, and asserts either on PurCheckServiceImpl.getData output rendered as slash-joined
 * strings or on PurCheckMappingUtils pick lists, formula editor and deduction checks. The mutable
 * fields biz, vmi, pur and ext feed later builder and getData calls, so tests change them between
 * steps to vary the business type, the VMI flag, the side and the extension fields.
 */
package kd.scm.common.checkmapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.PageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.constant.InitDataConstant;
import kd.scm.common.enums.BillStatusEnum;

class CheckMappingTest {

    /**
     * These hold the ids of the base records created in reset, and every stock and claim bill
     * points at them.
     */
    private long org;
    private long sup;
    private long mat;
    /**
     * When false, getData runs on the supplier side.
     */
    private boolean pur = true;
    /**
     * reset does not restore biz, vmi, pur or ext, but JUnit Jupiter creates a new instance per
     * test method, so each test begins from these initializers.
     */
    private long biz = 100110L;
    private String vmi = "";
    private Set<String> ext = Collections.emptySet();

    @BeforeEach
    void reset() {
        // Clearing the store keeps records of earlier tests out of getData results and out of the
        // base ids.
        MemoryStore.reset();
        org = base("bos_org");
        sup = base("bd_supplier");
        mat = base("bd_material");
    }

    private static DynamicObject save(DynamicObject obj) {
        // base reads the primary key from the first element of the returned array.
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[] { obj })[0];
    }

    /** Sets {field, value, ...}; an Integer goes in as a decimal. */
    private static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            // An Integer becomes a BigDecimal so fields such as qty and taxamount get decimals,
            // while Long ids and strings go in unchanged. kv must have even length, or kv[i + 1]
            // throws ArrayIndexOutOfBoundsException.
            o.set((String) kv[i], kv[i + 1] instanceof Integer ? new BigDecimal((Integer) kv[i + 1]) : kv[i + 1]);
        }
        return o;
    }

    private static long base(String entity) {
        // Each record's number is its entity name, and two calls for one entity give two distinct
        // ids, which the supplier-side test relies on.
        return (Long) save(set(BusinessDataServiceHelper.newDynamicObject(entity), "number", entity)).getPkValue();
    }

    private static Date date(String s) throws Exception {
        // Parses to midnight in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").parse(s);
    }

    /** An audited bill of the supplier with one line. */
    private void bill(String entity, String no, String day, Object[] head, Object... line) throws Exception {
        // Head values go in first, so billno, billdate, billstatus and org set next overwrite any
        // head value with the same name; the line values fill one new materialentry row.
        DynamicObject bill = set(BusinessDataServiceHelper.newDynamicObject(entity), head);
        set(bill, "billno", no, "billdate", date(day), "billstatus", BillStatusEnum.AUDIT.getVal(), "org", org);
        set(bill.getDynamicObjectCollection("materialentry").addNew(), line);
        save(bill);
    }

    /** A stock line of the supplier: qty, unmatched qty, checked qty, tax-incl. amount. */
    private void stock(String entity, String no, String day, int qty, int unmatch, int sumcheck, int amt) throws Exception {
        // The purtype and linetype ids are the same for every stock line, and the int arguments
        // reach set as Integers and become decimals.
        bill(entity, no, day, new Object[] { "businesstype", biz, "vmisettle", vmi }, "settlesup", sup, "entrysettleorg", org,
                "material", mat, "purtype", 100001L, "linetype", 100010L, "qty", qty, "unmatchqty", unmatch,
                "sumcheckqty", sumcheck, "taxamount", amt);
    }

    private void claim(String no, String day, int amt) throws Exception {
        // A claim puts supplier and purorg on the head and materialid on the line, with fixed
        // processingtype, cfmstatus and controlcriterion "2"; the own-channel test reads that
        // criterion back.
        bill("pur_claim", no, day, new Object[] { "supplier", sup, "purorg", org, "processingtype", "1", "cfmstatus", "B",
                "controlcriterion", "2" }, "materialid", mat, "taxamount", amt);
    }

    private Map<String, Object> getData(Long supplier, String showmatched, String channel) throws Exception {
        // The date filter maps field to operator to value and spans January 2024, so bills dated
        // in February fall outside it.
        Map<String, Object> period = new LinkedHashMap<>();
        period.put(">=", date("2024-01-01"));
        period.put("<=", date("2024-01-31"));
        Map<String, Map<String, Object>> filter = new HashMap<>();
        filter.put("billdate", period);
        Map<String, Object> params = new HashMap<>();
        // A null supplier stays null rather than becoming the text "null", which the supplier-side
        // test uses to ask for the user's own suppliers.
        params.put("supplier", supplier == null ? null : String.valueOf(supplier));
        params.put("showmatched", showmatched);
        // ext and pur are read at each call, so changes made to them earlier in a test take effect
        // here.
        return new PurCheckServiceImpl(ext, null, null, null, pur).getData(filter, params, channel);
    }

    /** Each row's fields joined by '/', rows by ', '; decimals without trailing zeros. */
    private static String rows(Object rows, String fields) {
        // Fields are separated by '/', and the rows argument is cast, so anything other than a
        // DynamicObjectCollection throws ClassCastException.
        List<String> out = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) rows) {
            List<String> vals = new ArrayList<>();
            for (String f : fields.split("/")) {
                Object v = row.get(f);
                // 113.00 prints as 113 and 20 as 20, never 2E+1; a null value prints as the text
                // null.
                vals.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
            }
            out.add(String.join("/", vals));
        }
        return String.join(", ", out);
    }

    // Rows of every enabled mapping's source bill, newest first, and their sums per supplier
    @Test
    void getDataUnionsSourceBillsSortedAndSumsThem() throws Exception {
        // Four January bills count, while IN-003, dated in February, falls outside the period.
        stock("pur_instock", "IN-001", "2024-01-05", 10, 10, 0, 113);
        stock("pur_instock", "IN-002", "2024-01-10", 5, 5, 0, 50);
        stock("pur_instock", "IN-003", "2024-02-10", 7, 7, 0, 70);
        stock("pur_return", "RT-001", "2024-01-12", 2, 2, -3, 20);
        claim("CL-001", "2024-01-08", 30);
        Map<String, Object> data = getData(sup, null, null);
        // sumcheckqty is signed by direction; the claim's amount is its negative formula column; unmatchtaxamount is
        // recomputed for stock rows only
        assertEquals("RT-001/pur_return/-3/20/20, IN-002/pur_instock/0/50/50, CL-001/pur_claim/1/-30/null, "
                + "IN-001/pur_instock/0/113/113", rows(data.get("detail"), "billno/srcbilltype/sumcheckqty/taxamount/unmatchtaxamount"));
        // The expected key is the supplier id, a dash, a blank and a dash, then the period as
        // start:end and a trailing dash, e.g. "5- -2024-01-01:2024-01-31:-" for supplier 5.
        String key = sup + "- -2024-01-01:2024-01-31:-";
        assertEquals(String.join(", ", Collections.nCopies(4, key)), rows(data.get("detail"), "groupkey"));
        // One sum row is expected, with qty 10+5+2 = 17 over the stock lines and taxamount
        // 113+50+20-30 = 153 including the claim's negative amount.
        assertEquals(key + "/17/153", rows(data.get("sum"), "groupkey/qty/taxamount"));
    }

    // Fully matched lines are left out unless showmatched, and so are VMI bills not settled; no row gives null
    @Test
    void getDataHidesMatchedLinesAndUnsettledVmiBills() throws Exception {
        // Setting unmatch to 0 makes this line fully matched, so without showmatched no row
        // remains and getData is expected to return null instead of empty collections.
        stock("pur_instock", "IN-001", "2024-01-05", 10, 0, 0, 100);
        assertNull(getData(sup, null, null));
        // From here on, stock bills use the VMI business type, and IN-002 still has vmisettle
        // blank, so it is expected to stay hidden.
        biz = InitDataConstant.BUSINESSTYPE_VMI_ID;
        stock("pur_instock", "IN-002", "2024-01-06", 10, 10, 0, 100);
        // IN-003 is VMI with vmisettle "1", and showmatched "TRUE" brings fully matched IN-001
        // back, newest first.
        vmi = "1";
        stock("pur_instock", "IN-003", "2024-01-07", 10, 10, 0, 100);
        assertEquals("IN-003, IN-001", rows(getData(sup, "TRUE", null).get("detail"), "billno"));
    }

    // An extension field named alone or by its entry comes through, and as a null column where a bill lacks it
    @Test
    void getDataSelectsExtensionFields() throws Exception {
        // number on the head and srcentryid on the line act as extension fields, and the claim
        // carries neither.
        bill("pur_instock", "IN-001", "2024-01-05", new Object[] { "businesstype", biz, "vmisettle", vmi, "number", "N-1" },
                "settlesup", sup, "entrysettleorg", org, "material", mat, "purtype", 100001L, "linetype", 100010L, "qty", 10,
                "unmatchqty", 10, "taxamount", 100, "srcentryid", "S1");
        claim("CL-001", "2024-01-08", 30);
        // ext must be set before getData, because each getData call passes it to a new service.
        ext = new HashSet<>(Arrays.asList("number", "materialentry.srcentryid"));
        // The extensions are addressed as written: head fields plain and line fields with their
        // entry prefix.
        assertEquals("CL-001/null/null, IN-001/N-1/S1", rows(getData(sup, null, null).get("detail"), "billno/number/materialentry.srcentryid"));
    }

    // On the own-system channel a claim takes the line type of its control criterion, and sums split by it
    @Test
    void selfChannelSplitsSumsByControlCriterion() throws Exception {
        stock("pur_instock", "IN-001", "2024-01-05", 10, 10, 0, 100);
        claim("CL-001", "2024-01-08", 30);
        // The assertions expect the claim's controlcriterion "2" to give linetype 100020, while
        // the instock line keeps 100010 with criterion 1.
        Map<String, Object> data = getData(sup, null, "2001");
        assertEquals("CL-001/100020/2, IN-001/100010/1", rows(data.get("detail"), "billno/linetype/controlcriterion"));
        String key = sup + "- -2024-01-01:2024-01-31:-";
        List<String> keys = Arrays.asList(rows(data.get("sum"), "groupkey").split(", "));
        // Sorting first makes the check independent of sum-row order, and each key is expected to
        // gain the criterion and a dash.
        Collections.sort(keys);
        assertEquals(Arrays.asList(key + "1-", key + "2-"), keys);
    }

    // Supplier side: with no supplier given, only the suppliers of the user's business partner count
    @Test
    void supplierSideReadsTheUsersSuppliersOnly() throws Exception {
        // Links an enabled partner user to the current request's user, then ties the first
        // supplier to that partner.
        long partner = base("bos_bizpartner");
        save(set(BusinessDataServiceHelper.newDynamicObject("bos_bizpartneruser"), "bizpartner", partner, "user",
                RequestContext.get().getCurrUserId(), "enable", true));
        save(set(BusinessDataServiceHelper.loadSingle(sup, "bd_supplier"), "bizpartner", partner));
        stock("pur_instock", "IN-001", "2024-01-05", 10, 10, 0, 100);
        // Replaces sup with a second supplier outside the partner, so IN-002 belongs to it and
        // must not appear.
        sup = base("bd_supplier");
        stock("pur_instock", "IN-002", "2024-01-06", 10, 10, 0, 100);
        // With pur false and no supplier given, getData is expected to fall back to the partner's
        // suppliers.
        pur = false;
        assertEquals("IN-001", rows(getData(null, null, null).get("detail"), "billno"));
    }

    private static List<String> keys(List<PurCheckMappingFieldProp> props, boolean target) {
        // Maps each prop to its target column name when target is true, and otherwise to its
        // source bill column name.
        return props.stream().map(p -> target ? p.getTargetobjcol() : p.getSourcebillcol()).collect(Collectors.toList());
    }

    // Target columns of the hand-check form's two entries, and a source bill's fields and entries
    @Test
    void pickListsOfHandCheckColumnsAndSourceFields() {
        // An unknown form number is expected to give null metadata.
        assertNull(PurCheckMappingUtils.getFormMetaData("no_such_bill"));
        // With the first flag false, the named keys are expected to be left out of the hand-check
        // columns, while with it true (next assertion) only the named key comes back.
        List<String> targets = keys(PurCheckMappingUtils.getPurCheckMappingFieldProps(Arrays.asList("cfmqty", "groupkey3"), false, true), true);
        assertTrue(targets.containsAll(Arrays.asList("qty3", "qty", "supplier")) && !targets.contains("groupkey3") && !targets.contains("cfmqty"));
        assertEquals(Arrays.asList("cfmqty"), keys(PurCheckMappingUtils.getPurCheckMappingFieldProps(Arrays.asList("cfmqty"), true, true), true));
        // Decimal columns such as qty3 and taxamount are expected, while text and reference
        // columns such as billno3 and supplier are not.
        List<String> decimals = PurCheckMappingUtils.getProQtyOrPriceEntitykey(PurCheckMappingUtils.getFormMetaData("pur_handcheck"));
        assertTrue(decimals.containsAll(Arrays.asList("qty3", "taxamount")) && !decimals.contains("billno3") && !decimals.contains("supplier"));

        FormMetadata src = PurCheckMappingUtils.getFormMetaData("pur_instock");
        List<PurCheckMappingFieldProp> props = new ArrayList<>();
        // Head fields are expected as bare keys and entry fields with their entry prefix, so
        // billno appears plainly and qty only as materialentry.qty.
        PurCheckMappingUtils.getBillProkey(src, props, false);
        PurCheckMappingUtils.getProItemMap(PurCheckMappingUtils.getProEntitykey(src, "materialentry"), props, Collections.emptyList(), false, false);
        List<String> sources = keys(props, false);
        assertTrue(sources.containsAll(Arrays.asList("billno", "materialentry.qty")) && !sources.contains("qty") && !sources.contains("materialentry.billno"));
        // pur_instock is expected to list materialentry as its only entry.
        assertEquals(Arrays.asList("materialentry"), keys(PurCheckMappingUtils.getEntityAp(src), false));
    }

    // The formula editor opens on the source bill's field tree and the row's formula
    @Test
    void showFormOpensFormulaEditorForTheRow() {
        // Loads mapping record 104 right after the reset, so the test depends on the store
        // providing it, with the formula asserted below on colsmap row 8.
        DynamicObject claimMapping = BusinessDataServiceHelper.loadSingle(104L, "pur_check_mapping");
        FormView view = new FormView(new FormDataModel(claimMapping));
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        // Row 8 is expected to hold a formula and row 0 none, and each call records one shown form
        // in order.
        PurCheckMappingUtils.showForm(plugin, view, new PageCache(), "pur_claim", "colsmap", 8);
        PurCheckMappingUtils.showForm(plugin, view, new PageCache(), "pur_claim", "colsmap", 0);

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("pur_formula", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("pur_claim", shown.getCustomParams().get("entitynumber"));
        // The row's expression is expected back wrapped in a JSON object under the key expression.
        assertEquals("{\"expression\": \"-1*materialentry.taxamount\"}", shown.getCustomParams().get("formula"));
        assertTrue(((String) shown.getCustomParams().get("treenodes")).contains("materialentry.checktaxamount"));
        // The action id is the entry key plus _formula_callback, so the close callback reaches the
        // same plugin with a recognisable id.
        assertEquals("colsmap_formula_callback", shown.getCloseCallBack().getActionId());
        assertSame(plugin, shown.getCloseCallBack().getPlugin());
        // A row with no formula is expected to pass an empty string, not null.
        assertEquals("", view.getShownForms().get(1).getCustomParams().get("formula"));
    }

    /** A hand-check selection: rows {srcbilltype, unmatchamt, material, business type id, bill no}. */
    private static DynamicObject selection(Object[]... rows) {
        // Rows fill materialentryentity3 with the fields suffixed 3, and the bill is saved and
        // reloaded so the validation reads stored values.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pur_handcheck");
        for (Object[] r : rows) {
            set(bill.getDynamicObjectCollection("materialentryentity3").addNew(), "srcbilltype3", r[0], "unmatchamt3", r[1],
                    "material3", r[2], "businesstype_in3", r[3], "inbillno3", r[4]);
        }
        return BusinessDataServiceHelper.loadSingle(save(bill).getPkValue(), "pur_handcheck");
    }

    /** Checks that the bills give one message per fragment, each starting with it. */
    private static void validate(List<DynamicObject> bills, String... starts) {
        // Messages are split on the platform line separator, and an empty result means zero
        // messages.
        String out = PurCheckMappingUtils.validateDeduction(bills, "materialentryentity3", "3").toString();
        String[] lines = out.isEmpty() ? new String[0] : out.split(System.lineSeparator());
        // The count is checked first and prints the full output if it differs.
        assertEquals(starts.length, lines.length, out);
        for (int i = 0; i < starts.length; i++) {
            // Messages are matched by prefix only, so any wording after each fragment may change
            // without breaking the test.
            assertTrue(lines[i].startsWith(starts[i]), lines[i]);
        }
    }

    // A claim must share a stock line's material, the total must stay positive, families must not mix
    @Test
    void validateDeductionReportsEachBrokenRule() {
        // This second material appears on no stock line.
        long mat2 = base("bd_material");
        // Only CL-02, whose material differs from IN-01's, is expected to be reported, while CL-01
        // shares mat and passes.
        validate(Arrays.asList(selection(new Object[] { "pur_instock", 100, mat, 100110L, "IN-01" },
                new Object[] { "pur_claim", -30, mat, null, "CL-01" }, new Object[] { "pur_claim", -20, mat2, null, "CL-02" })),
                "所选索赔单CL-02的物料");
        // Three bills are expected to give four messages in the order listed, with the first
        // bill's total at 40+10-60 = -10.
        validate(Arrays.asList(selection(new Object[] { "pur_instock", 40, mat, 100140L, "IN-02" },
                new Object[] { "pur_instock", 10, mat2, 100604L, "IN-03" }, new Object[] { "pur_claim", -60, null, null, "CL-03" }),
                // no deduction row: only the goods rule applies, and a non-goods bill passes
                selection(new Object[] { "pur_instock", 0, mat, 100140L, "IN-04" }),
                selection(new Object[] { "pur_instock", -5, mat, 100110L, "IN-05" })),
                "存在抵扣项，可开票", "存在抵扣项，业务类型", "商品类采购", "商品类采购");
    }
}
