/*
 * Flattens the material entry rows of sales outbound bills into one plain row per entry. Each row
 * carries its parent bill's id, bill number and business type. It also forwards available-stock
 * quantity lookups for those bills to OrderAvailableStockQtyHelper under a fixed query key. The
 * two static methods share no state.
 */
package kd.scm.sccore.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

/**
 * 获取出库单可用量
 *
 */
public final class SalOutStockAvailableBasicQtyHelper{

    private static final Log log = LogFactory.getLog(SalOutStockAvailableBasicQtyHelper.class);
    /**
     * Delegates to getErpStockBasicQty with the fixed key "manualquerystockavailableqty" and
     * returns the nested map that method builds, unchanged.
     */
    public static Map<String, Map<String, BigDecimal>> assmibleSalOutStockAvailableBasicQty(List<DynamicObject> salOutStocks,
            Map<String, String> customParamMap) {
        return OrderAvailableStockQtyHelper.getErpStockBasicQty("manualquerystockavailableqty", salOutStocks,
                customParamMap);
    }

    /**
     * Example: two bills with three and two material entries yield five rows, and the first three
     * repeat the first bill's id and billno. An empty input array gives an empty list.
     */
    public static List<DynamicObject> getJointSalOutStockData(DynamicObject[] dynamicObjects) {
        List<DynamicObject> dynamicObjectList = new ArrayList<>(1024);
        Collection<DynamicObject> allRows = new ArrayList<>(1024);
        for (DynamicObject bill : dynamicObjects) {
            allRows.addAll(bill.getDynamicObjectCollection("materialentry"));
        }

        // The anonymous iterator below reads this one iterator, so the row source can be walked
        // only once.
        Iterator<DynamicObject> allRowsIterator = allRows.iterator();

        // The field order must match the order of the Object[] built in next(). businesstype is
        // typed AnyType because it holds the whole referenced DynamicObject rather than a scalar.
        RowMeta rowMeta = new RowMeta(new Field[] { new Field("id", DataType.LongType),
                new Field("billno", DataType.StringType), new Field("entryid", DataType.LongType),
                new Field("jointdatachannelid", DataType.StringType), new Field("poentryid", DataType.StringType),
                new Field("businesstype", DataType.AnyType) });
        DataSet dataSet = Algo.create("SalOutStockAvailableBasicQtyHelperAlgo").createDataSet(new Iterator<Object[]>() {
            @Override
            public boolean hasNext() {
                return allRowsIterator.hasNext();
            }

            @Override
            public Object[] next() {
                DynamicObject row = allRowsIterator.next();
                // The parent of an entry row is the bill that owns the materialentry collection,
                // and it supplies the bill-level columns.
                DynamicObject bill = (DynamicObject)row.getParent();
                Long id = bill.getLong("id");
                DynamicObject businesstype = bill.getDynamicObject("businesstype");
                String billNo = bill.getString("billno");
                Long entryid = row.getLong("id");

                String jointdatachannelid = row.getString("jointdatachannelid");
                String poentryid = row.getString("poentryid");
                return new Object[] { id, billNo, entryid, jointdatachannelid, poentryid, businesstype };
            }
        }, rowMeta);
        ORM orm = ORM.create();
        // The list is filled before the DataSet is closed on the next line, so the caller never
        // receives an open DataSet.
        dynamicObjectList.addAll(orm.toPlainDynamicObjectCollection(dataSet));
        dataSet.close();
        return dynamicObjectList;
    }

}
