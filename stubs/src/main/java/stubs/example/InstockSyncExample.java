/* Example that plays the platform's part (the platform is not here): it stores a purchase order in the
 * stand-in store, runs an in-stock sync message through PurInstockHelper and prints what the
 * sync saved, read back from the store. */
package stubs.example;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.eip.helper.PurInstockHelper;

public class InstockSyncExample {

    public static void main(String[] args) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pur_order");
        order.set("billno", "PO-1");
        DynamicObject line = order.getDynamicObjectCollection("materialentry").addNew();
        line.set("poentryid", "PE1");
        line.set("qty", 30);
        SaveServiceHelper.save(new DynamicObject[] { order });

        String data = "[{\"billno\":\"RK-001\",\"id\":\"9001\",\"type\":\"0\",\"entryentity\":["
                + "{\"seq\":1,\"poentryid\":\"PE1\",\"srcentryid\":\"S1\",\"basicqty\":10,\"tax\":13,\"taxamount\":113},"
                + "{\"seq\":2,\"poentryid\":\"PE1\",\"srcentryid\":\"S2\",\"basicqty\":5,\"tax\":6.5,\"taxamount\":56.5}]}]";
        new PurInstockHelper().execute(Collections.singletonMap("data", data));

        // The receipt is found by billno, so the sync must have saved a pur_instock numbered
        // RK-001; indexing [0] fails when nothing matches.
        DynamicObject instock = BusinessDataServiceHelper.load("pur_instock", "id",
                new QFilter[] { new QFilter("billno", "=", "RK-001") })[0];
        System.out.println("pur_instock " + instock.getString("billno") + ": cfmstatus "
                + instock.getString("cfmstatus") + ", sumtax " + instock.getBigDecimal("sumtax")
                + ", sumtaxamount " + instock.getBigDecimal("sumtaxamount"));
        DynamicObject saved = BusinessDataServiceHelper.load("pur_order", "id",
                new QFilter[] { new QFilter("billno", "=", "PO-1") })[0];
        DynamicObject savedLine = saved.getDynamicObjectCollection("materialentry").get(0);
        System.out.println("pur_order " + saved.getString("billno") + " line PE1: suminstockbaseqty "
                + savedLine.getBigDecimal("suminstockbaseqty") + " of qty " + savedLine.getBigDecimal("qty"));
    }
}
