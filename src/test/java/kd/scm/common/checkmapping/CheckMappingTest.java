package kd.scm.common.checkmapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

class CheckMappingTest {

    private long org;
    private long sup;
    private long mat;

    @BeforeEach
    void reset() {
        MemoryStore.reset();
        org = base("bos_org");
        sup = base("bd_supplier");
        mat = base("bd_material");
    }

    private static DynamicObject save(DynamicObject obj) {
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[] { obj })[0];
    }

    private static long base(String entity) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", entity + "01");
        return (Long) save(o).getPkValue();
    }

    private static Date date(String s) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(s);
    }

    private static BigDecimal dec(Object v) {
        return v == null ? null : new BigDecimal(v.toString()).stripTrailingZeros();
    }

    /** An audited stock bill (pur_instock / pur_return) of the supplier, one line of qty and tax-incl. amount. */
    private void stock(String entity, String no, String day, int qty, int unmatch, int sumcheck, int taxamount) throws Exception {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", no);
        bill.set("billdate", date(day));
        bill.set("billstatus", BillStatusEnum.AUDIT.getVal());
        bill.set("org", org);
        bill.set("businesstype", 100110L);
        DynamicObject row = bill.getDynamicObjectCollection("materialentry").addNew();
        row.set("settlesup", sup);
        row.set("entrysettleorg", org);
        row.set("material", mat);
        row.set("purtype", 100001L);
        row.set("qty", new BigDecimal(qty));
        row.set("unmatchqty", new BigDecimal(unmatch));
        row.set("sumcheckqty", new BigDecimal(sumcheck));
        row.set("taxamount", new BigDecimal(taxamount));
        save(bill);
    }

    private void claim(String no, String day, int taxamount) throws Exception {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pur_claim");
        bill.set("billno", no);
        bill.set("billdate", date(day));
        bill.set("billstatus", BillStatusEnum.AUDIT.getVal());
        bill.set("supplier", sup);
        bill.set("org", org);
        bill.set("purorg", org);
        bill.set("processingtype", "1");
        bill.set("cfmstatus", "B");
        DynamicObject row = bill.getDynamicObjectCollection("materialentry").addNew();
        row.set("materialid", mat);
        row.set("taxamount", new BigDecimal(taxamount));
        save(bill);
    }

    private static Map<String, Object> getData(Map<String, Object> params) throws Exception {
        Map<String, Object> period = new LinkedHashMap<>();
        period.put(">=", date("2024-01-01"));
        period.put("<=", date("2024-01-31"));
        Map<String, Map<String, Object>> filter = new HashMap<>();
        filter.put("billdate", period);
        return new PurCheckServiceImpl(Collections.emptySet(), null, null, null, true).getData(filter, params, null);
    }

    private static List<String> col(Object rows, String field) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) rows) {
            out.add(row.getString(field));
        }
        return out;
    }

    // J01: rows of every enabled mapping's source bill, newest first, and their sums per supplier
    @Test
    void getDataUnionsSourceBillsSortedAndSumsThem() throws Exception {
        stock("pur_instock", "IN-001", "2024-01-05", 10, 10, 0, 113);
        stock("pur_instock", "IN-002", "2024-01-10", 5, 5, 0, 50);
        stock("pur_instock", "IN-003", "2024-02-10", 7, 7, 0, 70);
        stock("pur_return", "RT-001", "2024-01-12", 2, 2, -3, 20);
        claim("CL-001", "2024-01-08", 30);
        Map<String, Object> params = new HashMap<>();
        params.put("supplier", String.valueOf(sup));
        Map<String, Object> data = getData(params);

        Object detail = data.get("detail");
        assertEquals("[RT-001, IN-002, CL-001, IN-001]", col(detail, "billno").toString());
        assertEquals("[pur_return, pur_instock, pur_claim, pur_instock]", col(detail, "srcbilltype").toString());
        assertEquals("[-3, 0, 1, 0]", col(detail, "sumcheckqty").toString().replace(".00", ""));
        String key = sup + "- -2024-01-01:2024-01-31:-";
        assertEquals(Collections.nCopies(4, key), col(detail, "groupkey"));
        // the claim's amount comes from its formula column, negative
        assertEquals(dec(-30), dec(((DynamicObjectCollection) detail).get(2).get("taxamount")));

        DynamicObjectCollection sum = (DynamicObjectCollection) data.get("sum");
        assertEquals(1, sum.size());
        assertEquals(key, sum.get(0).getString("groupkey"));
        assertEquals(dec(17), dec(sum.get(0).get("qty")));
        assertEquals(dec(113 + 50 + 20 - 30), dec(sum.get(0).get("taxamount")));
    }

    // J01: lines fully matched are left out unless showmatched; no source row gives null
    @Test
    void getDataHidesMatchedLinesAndGivesNullWhenNothingMatches() throws Exception {
        stock("pur_instock", "IN-001", "2024-01-05", 10, 0, 0, 100);
        Map<String, Object> params = new HashMap<>();
        params.put("supplier", String.valueOf(sup));
        assertNull(getData(params));
        params.put("showmatched", "TRUE");
        assertEquals("[IN-001]", col(getData(params).get("detail"), "billno").toString());
        params.put("supplier", String.valueOf(sup + 1));
        assertNull(getData(params));
    }

    private static List<String> keys(List<PurCheckMappingFieldProp> props, boolean target) {
        return props.stream().map(p -> target ? p.getTargetobjcol() : p.getSourcebillcol()).collect(Collectors.toList());
    }

    // J02: target columns of the hand-check form's two entries, and a source bill's fields and entries
    @Test
    void pickListsOfHandCheckColumnsAndSourceFields() {
        assertNull(PurCheckMappingUtils.getFormMetaData("no_such_bill"));
        List<String> targets = keys(PurCheckMappingUtils.getPurCheckMappingFieldProps(
                Arrays.asList("cfmqty", "groupkey", "groupkey3"), false, true), true);
        assertTrue(targets.contains("qty3") && targets.contains("qty") && targets.contains("supplier"));
        assertFalse(targets.contains("groupkey3") || targets.contains("groupkey") || targets.contains("cfmqty"));
        assertTrue(targets.indexOf("billno3") < targets.indexOf("supplier"));
        assertEquals(Arrays.asList("cfmqty"), keys(PurCheckMappingUtils.getPurCheckMappingFieldProps(
                Arrays.asList("cfmqty"), true, true), true));
        List<String> decimals = PurCheckMappingUtils.getProQtyOrPriceEntitykey(PurCheckMappingUtils.getFormMetaData("pur_handcheck"));
        assertTrue(decimals.contains("qty3") && decimals.contains("taxamount"));
        assertFalse(decimals.contains("billno3") || decimals.contains("supplier"));

        FormMetadata src = PurCheckMappingUtils.getFormMetaData("pur_instock");
        List<PurCheckMappingFieldProp> props = new ArrayList<>();
        PurCheckMappingUtils.getBillProkey(src, props, false);
        PurCheckMappingUtils.getProItemMap(PurCheckMappingUtils.getProEntitykey(src, "materialentry"), props,
                Collections.emptyList(), false, false);
        List<String> sources = keys(props, false);
        assertTrue(sources.contains("billno") && sources.contains("materialentry.qty"));
        assertFalse(sources.contains("qty") || sources.contains("materialentry.billno"));
        assertNull(props.get(0).getTargetobjcol());
        assertEquals(Arrays.asList("materialentry"), keys(PurCheckMappingUtils.getEntityAp(src), false));
        assertTrue(PurCheckMappingUtils.getProEntitykey(src, "noentry").isEmpty());
    }

    // J03: the formula editor opens on the source bill's field tree and the row's formula
    @Test
    void showFormOpensFormulaEditorForTheRow() {
        DynamicObject claimMapping = BusinessDataServiceHelper.loadSingle(104L, "pur_check_mapping");
        FormView view = new FormView(new FormDataModel(claimMapping));
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        PurCheckMappingUtils.showForm(plugin, view, view.getPageCache(), "pur_claim", "colsmap", 8);
        PurCheckMappingUtils.showForm(plugin, view, view.getPageCache(), "pur_claim", "colsmap", 0);

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("pur_formula", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("pur_claim", shown.getCustomParams().get("entitynumber"));
        assertEquals("{\"expression\": \"-1*materialentry.taxamount\"}", shown.getCustomParams().get("formula"));
        assertTrue(((String) shown.getCustomParams().get("treenodes")).contains("materialentry.checktaxamount"));
        assertEquals("colsmap_formula_callback", shown.getCloseCallBack().getActionId());
        assertSame(plugin, shown.getCloseCallBack().getPlugin());
        assertEquals("", view.getShownForms().get(1).getCustomParams().get("formula"));
    }

    /** A hand-check selection: rows {srcbilltype, unmatchamt, material, business type id, bill no}. */
    private static DynamicObject selection(Object[]... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pur_handcheck");
        for (Object[] r : rows) {
            DynamicObject row = bill.getDynamicObjectCollection("materialentryentity3").addNew();
            row.set("srcbilltype3", r[0]);
            row.set("unmatchamt3", new BigDecimal((Integer) r[1]));
            row.set("material3", r[2]);
            row.set("businesstype_in3", r[3]);
            row.set("inbillno3", r[4]);
        }
        return BusinessDataServiceHelper.loadSingle(save(bill).getPkValue(), "pur_handcheck");
    }

    private static String validate(DynamicObject... bills) {
        return PurCheckMappingUtils.validateDeduction(Arrays.asList(bills), "materialentryentity3", "3").toString();
    }

    // J04: a claim must share a stock line's material, the total must stay positive, families must not mix
    @Test
    void validateDeductionReportsEachBrokenRule() {
        long mat2 = base("bd_material");
        String nl = System.lineSeparator();
        assertEquals("所选索赔单CL-02的物料与库存单据不一致，请重新选择。" + nl, validate(selection(
                new Object[] { "pur_instock", 100, mat, 100110L, "IN-01" },
                new Object[] { "pur_claim", -30, mat, null, "CL-01" },
                new Object[] { "pur_claim", -20, mat2, null, "CL-02" })));
        assertEquals("存在抵扣项，可开票价税合计汇总值不能为负数，请您重新选择。" + nl
                + "存在抵扣项，业务类型为委外采购、商品类采购和物料（验收/资产）类不能同时下推对账单，请您重新选择。" + nl
                + "商品类采购可开票价税合计汇总值不能为负数，请您重新选择。" + nl, validate(selection(
                new Object[] { "pur_instock", 40, mat, 100140L, "IN-02" },
                new Object[] { "pur_instock", 10, mat2, 100604L, "IN-03" },
                new Object[] { "pur_claim", -60, null, null, "CL-03" })));
        // no deduction row: only the goods rule applies, and a non-goods bill passes
        assertEquals("商品类采购可开票价税合计汇总值不能为负数，请您重新选择。" + nl,
                validate(selection(new Object[] { "pur_instock", 0, mat, 100140L, "IN-04" })));
        assertEquals("", validate(selection(new Object[] { "pur_instock", -5, mat, 100110L, "IN-05" })));
    }
}
