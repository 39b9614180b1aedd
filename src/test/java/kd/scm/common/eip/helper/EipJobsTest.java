/*
 * Exercises the EIP job helpers against the in-memory ORM. Each test saves source bills and hands
 * a helper a JSON message. It then reloads bills and bos_message rows to check what was created,
 * updated, written back or deleted. Covered are purchase instock sync and delete, receipt and
 * receipt-return sync, order-change creation and deletion, invoice payable saving, and one
 * CheckWriteDataEntity case. Messages are written with single quotes and wrapped into the {"data":
 * json} map the helpers take. Several tests run a helper twice to show that a second message
 * updates or adds without doubling write-backs.
 */
package kd.scm.common.eip.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileService;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.check.CheckWriteDataEntity;

class EipJobsTest {

    /**
     * Runs before each test; the exact bill, attachment and message counts asserted below assume
     * nothing is left over from another test.
     */
    @BeforeEach
    void reset() {
        MemoryStore.reset();
    }

    /** A bill from {field, value, ...} head pairs, then one materialentry row per array. */
    private static DynamicObject save(String entity, Object[] head, Object[]... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        // Head and row arrays are read as alternating name/value pairs, so an odd length throws
        // ArrayIndexOutOfBoundsException and a non-String name throws ClassCastException.
        for (int i = 0; i < head.length; i += 2) {
            bill.set((String) head[i], head[i + 1]);
        }
        for (Object[] kv : rows) {
            // Invoice rows go into entryentity1, and rows of every other entity go into
            // materialentry.
            DynamicObject row = bill.getDynamicObjectCollection(entity.equals("pur_invoice") ? "entryentity1" : "materialentry").addNew();
            for (int i = 0; i < kv.length; i += 2) {
                row.set((String) kv[i], kv[i + 1]);
            }
        }
        // The saved object is returned so tests can read generated pks and entry ids, such as
        // entryId(xs, 0), and embed them in messages.
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[] { bill })[0];
    }

    private static Object[] kv(Object... values) {
        return values;
    }

    private static Map<String, Object> msg(String data) {
        // Single quotes become double quotes so JSON can be written inline without escaping; an
        // apostrophe inside a value would be turned into a quote as well.
        return Collections.singletonMap("data", data.replace('\'', '"'));
    }

    private static DynamicObject[] load(String entity, String field, Object value) {
        // Matches by equality on one field; an empty array means no bill matched.
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[] { new QFilter(field, "=", value) });
    }

    private static DynamicObject one(String entity, String billno) {
        DynamicObject[] found = load(entity, "billno", billno);
        // Fails with the entity and bill number when zero or several bills match, so later reads
        // never pick an arbitrary one.
        assertEquals(1, found.length, entity + " " + billno);
        return found[0];
    }

    private static DynamicObject row(DynamicObject bill, int index) {
        // Reads materialentry only; the invoice tests read entryentity1 directly.
        return bill.getDynamicObjectCollection("materialentry").get(index);
    }

    private static Object entryId(DynamicObject bill, int index) {
        return row(bill, index).getPkValue();
    }

    private static void assertDec(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "39" matches 39.00; the actual value becomes the failure
        // message.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), String.valueOf(actual));
    }

    private static DynamicObjectCollection messages(String tplScene) {
        // Counts and contents are taken per tplscene, so messages of other scenes in the same test
        // do not interfere.
        return QueryServiceHelper.query("bos_message", "title,content,entityname",
                new QFilter[] { new QFilter("tplscene", "=", tplScene) });
    }

    private static DynamicObject order() {
        // Shared fixture: currency 7 with two-decimal precision and order PO-1 (logstatus C, tax
        // type B). PE1 carries prices (10 net, 11.3 with 13% tax) and a zero instock total; PE2
        // has only a quantity. Both lines carry order id 8001.
        save("bd_currency", kv("id", 7L, "number", "CNY", "amtprecision", 2, "priceprecision", 2));
        return save("pur_order", kv("billno", "PO-1", "logstatus", "C", "curr", 7L, "taxtype", "B"),
                kv("poentryid", "PE1", "pobillid", "8001", "qty", 30, "price", 10, "taxprice", "11.3", "taxrate", 13,
                        "suminstockbaseqty", 0),
                kv("poentryid", "PE2", "pobillid", "8001", "qty", 30));
    }

    @Test
    void instockSyncSumsAmountsWritesBackAndSendsMessages() {
        DynamicObject po = order();
        // XS-01's line is linked from the second instock line through its real entry id; the first
        // line carries "0", so only XS-01 should get a write-back.
        DynamicObject xs = save("scp_saloutstock", kv("billno", "XS-01"), kv("poentryid", "PE2", "qty", 5));
        String data = "[{'billno':'RK-001','id':'9001','type':'0','hasvirtual':'1','entryentity':["
                + "{'seq':1,'poentryid':'PE1','srcentryid':'S1','saloutentryid':'0','basicqty':10,'tax':13,'taxamount':113},"
                + "{'seq':2,'poentryid':'PE2','srcentryid':'S2','saloutentryid':'" + entryId(xs, 0)
                + "','basicqty':5,'tax':26,'taxamount':226}]}]";
        new PurInstockHelper().execute(msg(data));

        DynamicObject rk = one("pur_instock", "RK-001");
        assertEquals("B", rk.getString("cfmstatus"));
        assertEquals("1", rk.getString("iscentersettle"));
        // Totals are summed from the lines: 13 + 26 = 39 and 113 + 226 = 339.
        assertDec("39", rk.getBigDecimal("sumtax"));
        assertDec("339", rk.getBigDecimal("sumtaxamount"));
        // srcbillid on the lines comes from the message's head id 9001.
        assertEquals("9001", row(rk, 1).getString("srcbillid"));
        DynamicObject storedPo = one("pur_order", "PO-1");
        // PE1 rises from 0 to 10 and PE2 to 5, each by its line's basicqty.
        assertDec("10", row(storedPo, 0).getBigDecimal("suminstockbaseqty"));
        assertDec("5", row(storedPo, 1).getBigDecimal("suminstockbaseqty"));
        assertDec("5", row(one("scp_saloutstock", "XS-01"), 0).getBigDecimal("suminstockbaseqty"));
        DynamicObjectCollection sent = messages("purinstockquery");
        assertEquals(1, sent.size());
        // The message lists the sales-out bills handled, here only XS-01.
        assertTrue(sent.get(0).getString("content").endsWith("本次处理的发货单如下：XS-01"), sent.get(0).getString("content"));

        // The same bill again, type "1": updated in place, stored values kept, no second write-back.
        new PurInstockHelper().execute(msg(data.replace("'type':'0','hasvirtual':'1'", "'type':'1','hasvirtual':'0'")
                .replace("'tax':13", "'tax':3")));
        rk = one("pur_instock", "RK-001");
        assertEquals("1", rk.getString("iscentersettle"));
        // Tax is taken from the new message, 3 + 26 = 29, while iscentersettle stays 1 although
        // hasvirtual is now 0.
        assertDec("29", rk.getBigDecimal("sumtax"));
        // Still 10, not 20: the type-1 resend adds nothing to the order.
        assertDec("10", row(one("pur_order", "PO-1"), 0).getBigDecimal("suminstockbaseqty"));
        assertEquals(po.getPkValue(), one("pur_order", "PO-1").getPkValue());
    }

    @Test
    void receiptSyncTakesOrderPricesAndCurrencyAndWritesBackSalesOut() {
        // The sales-out bill is pushed from PO-1 so its line links to the order; it is looked up
        // below by bill number PO-1.
        DynamicObject xs = ConvertServiceHelper.push("pur_order", "scp_saloutstock", "materialentry",
                Collections.singletonList(order())).get(0);
        Object xsEntry = entryId(xs, 0);
        // curr "0" and taxamount 0 are expected to be replaced from the order: currency 7, tax
        // type B and taxprice 11.3.
        new PurReceiptHelper().execute(msg("[{'billno':'SH-001','id':'6001','biztype':'110','curr':'0','entryentity':["
                + "{'seq':1,'poentryid':'PE1','pobillno':'PO-1','saloutentryid':'" + xsEntry + "','srcentryid':'X1','qty':3,'basicqty':3,'taxamount':0},"
                + "{'seq':2,'poentryid':'PE1','pobillno':'PO-1','saloutentryid':'" + xsEntry + "','srcentryid':'X2','qty':2,'basicqty':2,'taxamount':0}]}]"));

        DynamicObject sh = one("pur_receipt", "SH-001");
        // A non-return receipt with biztype 110 gets replenishtype 3.
        assertEquals("3", sh.getString("replenishtype"));
        assertEquals("B", sh.getString("cfmstatus"));
        assertEquals(7L, sh.getLong("curr"));
        assertEquals("B", sh.getString("taxtype"));
        assertEquals("pur_receipt", row(sh, 0).getString("srcbilltype"));
        assertEquals("6001", row(sh, 1).getString("srcbillid"));
        assertDec("11.3", row(sh, 0).getBigDecimal("taxprice"));
        // (3 + 2) × 11.3 = 56.5, priced from PE1 rather than from the message's zero taxamount.
        assertDec("56.5", sh.getBigDecimal("sumtaxamount"));
        // Both lines point at the same sales-out line and at PE1, so each total is 3 + 2 = 5.
        assertDec("5", row(one("scp_saloutstock", "PO-1"), 0).getBigDecimal("sumreceiptbaseqty"));
        assertDec("5", row(one("pur_order", "PO-1"), 0).getBigDecimal("sumreceiptbaseqty"));
        assertTrue(messages("purreceiptquery").get(0).getString("content").endsWith("PO-1"));
    }

    // Returns are pushed and written back once each, a return already pushed is not pushed again.
    @Test
    void receiptReturnsArePushedOnce() {
        order();
        // TH-1 has biztype 112 and TH-2 has biztype 110; both are returns on PE1.
        String r1 = "{'billno':'TH-1','biztype':'112','isreturn':true,'entryentity':[{'seq':1,'poentryid':'PE1','qty':2,'basicqty':2,'taxamount':1}]}";
        String r2 = "{'billno':'TH-2','biztype':'110','isreturn':true,'entryentity':[{'seq':1,'poentryid':'PE1','qty':3,'basicqty':3,'taxamount':1}]}";
        new PurReceiptHelper().execute(msg("[" + r1 + "]"));
        new PurReceiptHelper().execute(msg("[" + r1 + "," + r2 + "]"));

        // A return gets replenishtype 1, while the normal receipt above gets 3.
        assertEquals("1", one("pur_receipt", "TH-1").getString("replenishtype"));
        // TH-1 counts once: 2 + 3 = 5, whereas counting it twice would give 7.
        assertDec("5", row(one("pur_order", "PO-1"), 0).getBigDecimal("sumrecretqty"));
        // One scp_receipt per distinct return, not three.
        assertEquals(2, BusinessDataServiceHelper.load("scp_receipt", "id", new QFilter[0]).length);
        DynamicObjectCollection sent = messages("purreceiptreturnquery");
        // Three messages over the two runs, all under the return template scene.
        assertEquals(3, sent.size());
        assertEquals("收货退货", sent.get(0).getString("entityname"));
    }

    // Each return without a currency takes its own order's; a receipt after a return keeps its own entity name.
    @Test
    void receiptReturnsTakeTheirOwnOrdersCurrency() {
        order();
        save("bd_currency", kv("id", 8L, "number", "USD"));
        save("pur_order", kv("billno", "PO-2", "curr", 8L), kv("poentryid", "PE3", "pobillid", "8002", "qty", 30));
        // The template takes one number each for entry, order id suffix and order number: (1,1,1)
        // gives PE1, 8001, PO-1, and (3,2,2) gives PE3, 8002, PO-2. It also closes each bill
        // object.
        String line = "'entryentity':[{'seq':1,'poentryid':'PE%s','pobillid':'800%s','pobillno':'PO-%s','qty':1,'basicqty':1,'taxamount':1}]}";
        new PurReceiptHelper().execute(msg("[{'billno':'TH-1','biztype':'110','isreturn':true,'curr':'0'," + String.format(line, 1, 1, 1)
                + ",{'billno':'TH-2','biztype':'110','isreturn':true,'curr':'0'," + String.format(line, 3, 2, 2)
                + ",{'billno':'SH-2','biztype':'110','curr':'0'," + String.format(line, 3, 2, 2) + "]"));
        // TH-1 resolves to PO-1's currency 7 and TH-2 to PO-2's currency 8 within the same batch.
        assertEquals(7L, one("pur_receipt", "TH-1").getLong("curr"));
        assertEquals(8L, one("pur_receipt", "TH-2").getLong("curr"));
        // SH-2 is not a return, so its message uses the receipt entity name even though returns
        // come before it in the batch.
        assertEquals("pur_receipt", messages("purreceiptquery").get(0).getString("entityname"));
    }

    @Test
    void orderChangeBillsCarryOldValuesAndAttachments() {
        // Order line PE1 holds the old values: qty 10, taxprice 11.3 and delivery address A. The
        // order starts at cfmstatus B.
        DynamicObject po = save("pur_order", kv("billno", "PO-001", "cfmstatus", "B"),
                kv("poentryid", "PE1", "pobillid", "8001", "qty", 10, "taxprice", "11.3", "taxrate", 13,
                        "entrydelidate", "2024-05-01", "deliaddr", "A"));
        // The file is stored first so the attachment row's url points to content that the copy can
        // read back.
        String url = FileService.upload("/src/spec.pdf", new ByteArrayInputStream("pdf".getBytes()));
        save("bos_attachment", kv("uid", "A1", "name", "spec.pdf", "url", url));
        // PE1 changes qty from 10 to 12 and changes its date while keeping address A; PE9 is not
        // on the order.
        String entries = "'entryentity':[{'seq':1,'poentryid':'PE1','qty':12,'entrydelidate':'2024-05-05','deliaddr':'A'},"
                + "{'seq':2,'poentryid':'PE9','qty':3,'entrydelidate':'2024-05-03','deliaddr':'B'}]";
        new PurOrderChangeHelper().execute(msg("[{'billno':'PO-001','pobillno':'PO-001','id':'8001',"
                + "'attachment':[{'id':'A1','name':'spec.pdf'},null]," + entries + "}]"));

        DynamicObject[] changes = load("pur_ordchange", "pobillno", "PO-001");
        assertEquals(1, changes.length);
        DynamicObject chg = changes[0];
        // Change bill numbers are the order number followed by an underscore and a suffix.
        assertTrue(chg.getString("billno").startsWith("PO-001_"), chg.getString("billno"));
        assertEquals("A", chg.getString("cfmstatus"));
        assertEquals("2", chg.getString("origin"));
        assertEquals("8001", chg.getString("pobillid"));
        // B appears only on the PE9 line; PE1 keeps A.
        assertEquals("B", chg.getString("deliaddress"));
        // The existing line PE1 gets B with old values filled (qtyold 10, deliaddrold A); row 1,
        // PE9, which the order lacks, gets A.
        assertEquals("B", row(chg, 0).getString("chgtype"));
        assertDec("10", row(chg, 0).getBigDecimal("qtyold"));
        assertDec("12", row(chg, 0).getBigDecimal("qty"));
        assertEquals("A", row(chg, 0).getString("deliaddrold"));
        assertEquals("A", row(chg, 1).getString("chgtype"));
        // The order moves from cfmstatus B to D, while the change bill starts at A.
        assertEquals("D", one("pur_order", "PO-001").getString("cfmstatus"));
        assertEquals(1, messages("purorderalterconfirm").size());
        DynamicObject[] atts = load("bos_attachment", "entitynum", "pur_ordchange");
        assertEquals(1, atts.length);
        // The copy is bound to the new change bill's pk, and its file content is the uploaded
        // "pdf".
        assertEquals(String.valueOf(chg.getPkValue()), atts[0].getString("billpkid"));
        assertEquals("pdf", new java.util.Scanner(FileService.getInputStream(atts[0].getString("url"))).next());
        assertEquals(po.getPkValue(), one("pur_order", "PO-001").getPkValue());

        // Without attachments nothing more is stored; a second change bill is made.
        new PurOrderChangeHelper().execute(msg("[{'billno':'PO-001','pobillno':'PO-001','id':'8001'," + entries + "}]"));
        assertEquals(2, load("pur_ordchange", "pobillno", "PO-001").length);
        assertEquals(1, load("bos_attachment", "entitynum", "pur_ordchange").length);
    }

    @Test
    void instockDeleteWritesBackAndDeletes() {
        // Order totals before the delete: 25 instocked, and 6 returned in both qty and base qty.
        save("pur_order", kv("billno", "PO-1", "logstatus", "C"), kv("poentryid", "PE1", "pobillid", "8001", "qty", 30,
                "suminstockbaseqty", 25, "suminstockretqty", 6, "suminstockretbaseqty", 6));
        DynamicObject rk = save("pur_instock", kv("billno", "RK-001"),
                kv("poentryid", "PE1", "srcentryid", "S1", "saloutentryid", "0", "qty", 10, "basicqty", 10));
        // TH-001 is a return by its businessdirect; RK-KEEP sits on the same order line but is not
        // in the message.
        save("pur_instock", kv("billno", "TH-001", "businessdirect", "return"), kv("poentryid", "PE1", "qty", 2, "basicqty", 2));
        save("pur_instock", kv("billno", "RK-KEEP"), kv("poentryid", "PE1", "qty", 1, "basicqty", 1));
        // The check relation is linked by RK-001's entry id as a string, and deleting RK-001 must
        // remove it.
        save("pur_checkrelation", kv("srcentryid", String.valueOf(entryId(rk, 0)), "billno", "XS-01"));

        Map<String, Object> ret = new PurInstockDeleteOperation().execute(msg("[{'billno':'RK-001','type':'0','entryentity':[{'poentryid':'PE1'}]},"
                + "{'billno':'TH-001','type':'0','entryentity':[{'poentryid':'PE1'}]}]"));

        DynamicObject po = one("pur_order", "PO-1");
        // 25 − 10 from RK-001 = 15; the return's 2 comes off the return total instead, 6 − 2 = 4.
        assertDec("15", row(po, 0).getBigDecimal("suminstockbaseqty"));
        assertDec("4", row(po, 0).getBigDecimal("suminstockretqty"));
        assertEquals(0, load("pur_instock", "billno", "RK-001").length);
        assertEquals(0, load("pur_instock", "billno", "TH-001").length);
        one("pur_instock", "RK-KEEP");
        assertEquals(0, QueryServiceHelper.query("pur_checkrelation", "id", new QFilter[0]).size());
        // Under pur_order the result reports one order touched, with its pobillid 8001 mapped to
        // C, the order's logstatus.
        Map<?, ?> orders = (Map<?, ?>) ret.get("pur_order");
        assertEquals(1, orders.get("purOderObjs.length"));
        assertEquals("C", orders.get("8001"));

        // A batch of returns alone clears their check relations too.
        DynamicObject th = save("pur_instock", kv("billno", "TH-002", "businessdirect", "return"), kv("poentryid", "PE1", "qty", 1, "basicqty", 1));
        save("pur_checkrelation", kv("srcentryid", String.valueOf(entryId(th, 0)), "billno", "XS-02"));
        new PurInstockDeleteOperation().execute(msg("[{'billno':'TH-002','type':'0','entryentity':[{'poentryid':'PE1'}]}]"));
        assertEquals(0, QueryServiceHelper.query("pur_checkrelation", "id", new QFilter[0]).size());
    }

    @Test
    void orderChangeDeleteRemovesOnlyTheNewest() {
        // The bills are saved out of createtime order, so the newest (C3) must be found by
        // createtime, not by save order; D1 belongs to another order.
        save("pur_ordchange", kv("billno", "C1", "pobillno", "PO-001", "createtime", "2024-05-01"));
        save("pur_ordchange", kv("billno", "C3", "pobillno", "PO-001", "createtime", "2024-05-03"));
        save("pur_ordchange", kv("billno", "C2", "pobillno", "PO-001", "createtime", "2024-05-02"));
        save("pur_ordchange", kv("billno", "D1", "pobillno", "PO-002", "createtime", "2024-05-09"));

        new PurOrderChangeDeleteOperation().execute(msg("[{'billno':'PO-001'}]"));
        assertEquals(0, load("pur_ordchange", "billno", "C3").length);
        // Of the four bills, only C3 is gone.
        assertEquals(3, BusinessDataServiceHelper.load("pur_ordchange", "id", new QFilter[0]).length);

        // An order without change bills deletes nothing.
        new PurOrderChangeDeleteOperation().execute(msg("[{'billno':'PO-404'}]"));
        assertEquals(3, BusinessDataServiceHelper.load("pur_ordchange", "id", new QFilter[0]).length);
    }

    @Test
    void invoiceSaveWritesPayables() {
        // FP-1 holds two payables, given as bracketed numbers in payableno and 500 in total, with
        // both lines flagged isentrypay 1.
        save("pur_invoice", kv("id", 1001L, "billno", "FP-1", "payableno", "x,[AP01],[AP02]", "payableamt", 500),
                kv("entrypaybillno", "AP01", "isentrypay", "1"), kv("entrypaybillno", "AP02", "isentrypay", "1"));
        save("pur_invoice", kv("id", 1002L, "billno", "FP-2"));

        // Invoice ids arrive as a number and as a string. The first item removes AP01's 200, and
        // the second sets AP03 and 88.50 on FP-2.
        Map<String, Object> ret = new PurInvoiceSaveOperation().execute(msg("[{'invoiceBillId':1001,'type':'delete','number':'AP01','amount':200},"
                + "{'invoiceBillId':'1002','payableno':'AP03','payableamt':'88.50'}]"));
        assertEquals("200", ret.get("code"));
        // With ids given, data stays empty.
        assertEquals(Collections.emptyMap(), ret.get("data"));
        DynamicObject inv = one("pur_invoice", "FP-1");
        // Removing AP01 leaves only AP02 in payableno, without brackets or the x part; 500 − 200 =
        // 300.
        assertEquals("AP02", inv.getString("payableno"));
        assertDec("300", inv.getBigDecimal("payableamt"));
        // ispay and the AP01 line's isentrypay both become 2, while the AP02 line keeps its
        // number.
        assertEquals("2", inv.getString("ispay"));
        DynamicObjectCollection rows = inv.getDynamicObjectCollection("entryentity1");
        assertEquals("2", rows.get(0).getString("isentrypay"));
        assertEquals("AP02", rows.get(1).getString("entrypaybillno"));
        assertEquals("AP03", one("pur_invoice", "FP-2").getString("payableno"));
        assertDec("88.50", one("pur_invoice", "FP-2").getBigDecimal("payableamt"));
    }

    // Without invoice ids the payable is matched through the receipt lines of the invoices.
    @Test
    void invoiceSaveMatchesPayableByReceiptLine() {
        save("pur_invoice", kv("id", 2001L, "billno", "FP-3"), kv("poentryid1", "R1", "srcbilltype1", "pur_receipt"),
                kv("poentryid1", "R2", "srcbilltype1", "pur_receipt"));

        // With no invoiceBillId, R1 has to be found among invoice lines whose srcbilltype1 is
        // pur_receipt.
        Map<String, Object> ret = new PurInvoiceSaveOperation().execute(msg(
                "[{'number':'AP09','amount':100,'srctype':'1','entryentity1':[{'srcentryid1':'R1'}]}]"));
        // data maps the payable number to the matched invoice id, written as a string.
        assertEquals(Collections.singletonMap("AP09", "2001"), ret.get("data"));
        DynamicObject inv = one("pur_invoice", "FP-3");
        assertDec("100", inv.getBigDecimal("payableamt"));
        assertEquals("B", inv.getString("cfmstatus"));
        DynamicObjectCollection rows = inv.getDynamicObjectCollection("entryentity1");
        assertEquals("AP09", rows.get(0).getString("entrypaybillno"));
        assertEquals("1", rows.get(0).getString("isentrypay"));
        // Only the matched R1 line is marked; the R2 line keeps an empty isentrypay.
        assertEquals("", rows.get(1).getString("isentrypay"));
    }

    // Payables on two lines of an invoice that both lookups find add up on the one stored invoice.
    @Test
    void invoiceSaveAddsEveryPayableOnce() {
        // RK-9's line has srcentryid R2, and FP-4's second line points at that instock line, so R2
        // reaches FP-4 through the instock bill.
        DynamicObject rk = save("pur_instock", kv("billno", "RK-9"), kv("srcentryid", "R2"));
        save("pur_invoice", kv("id", 2002L, "billno", "FP-4", "payableamt", 10), kv("poentryid1", "R1", "srcbilltype1", "pur_receipt"),
                kv("srcentryid1", String.valueOf(entryId(rk, 0)), "srcbilltype1", "pur_instock"));
        new PurInvoiceSaveOperation().execute(msg("[{'number':'AP09','amount':100,'srctype':'1','entryentity1':[{'srcentryid1':'R1'}]},"
                + "{'number':'AP10','amount':50,'srctype':'1','entryentity1':[{'srcentryid1':'R2'}]}]"));
        // 10 stored + 100 (AP09) + 50 (AP10) = 160; dropping or doubling either payable would
        // change the sum.
        assertDec("160", one("pur_invoice", "FP-4").getBigDecimal("payableamt"));
    }

    // Write data is still recorded after the order entry id list is set.
    @Test
    void writeDataIsRecordedAfterTheOrderEntryListIsSet() {
        CheckWriteDataEntity writeData = new CheckWriteDataEntity();
        // PE0 must survive setWriteData, which adds PE1 after it.
        writeData.setPoEntryIdList(new ArrayList<>(Collections.singletonList("PE0")));
        writeData.setWriteData("PE1", "S1", BigDecimal.ONE);
        assertEquals(Arrays.asList("PE0", "PE1"), writeData.getPoEntryIdList());
    }
}
