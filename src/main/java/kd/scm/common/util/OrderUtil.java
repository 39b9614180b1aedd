/*
 * Helpers around purchase orders, keyed by the external order entry id poentryid. They copy
 * purchase types onto bill entries, pick bills that must write back to orders, query order entry
 * prices, add or subtract returned quantities, and mark bills confirmed once quantities arrive.
 * Each method first gathers poentryid values from the bills, then runs one query or load with an
 * 'in' filter, then writes through maps keyed by poentryid. updateCfmStatusByQty is package-level
 * and is also called by SaloutUtil.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;

/**
 * 采购订单相关：采购类型、源单信息、退货数量反写、确认状态
 */
public class OrderUtil {

    /**
     * 按订单分录（poentryid）设置单据分录的采购类型
     */
    public static void setPurTypeByOrder(List<DynamicObject> bills, Map<String, Map<String, Object>> headDataMap,
            Map<String, Map<String, Object>> entryDataMap, String entryKey) {
        // A set makes the order query see each poentryid once, and blank ids are skipped.
        Set<String> poEntryIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                String poEntryId = entry.getString("poentryid");
                if (poEntryId != null && !poEntryId.trim().isEmpty()) {
                    poEntryIds.add(poEntryId);
                }
            }
        }
        // No linked entries means no query and no change.
        if (poEntryIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("pur_order",
                "materialentry.poentryid poentryid,materialentry.purtype purtype",
                new QFilter[] { new QFilter("materialentry.poentryid", "in", poEntryIds) });
        Map<String, Object> purTypeMap = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            Object purType = row.get("purtype");
            // A null purtype or the value 0 counts as not set and is left out, so those entries
            // keep their own purtype. If several order rows share a poentryid, the last one read
            // wins.
            if (purType != null && !"0".equals(purType.toString())) {
                purTypeMap.put(row.getString("poentryid"), purType);
            }
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                Object purType = purTypeMap.get(entry.getString("poentryid"));
                if (purType != null) {
                    entry.set("purtype", purType);
                }
            }
        }
    }

    /**
     * 需要反写订单的单据：报文类型不为1，且有分录关联订单分录
     */
    public static List<DynamicObject> getWriteBackObjesByOrder(List<DynamicObject> bills,
            Map<String, Map<String, Object>> headDataMap, String entryKey) {
        List<DynamicObject> result = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            // Head data is keyed by the lower-cased bill number. A bill whose head has type 1 is
            // skipped, while a bill with no head entry is still checked.
            Map<String, Object> head = headDataMap.get(bill.getString("billno").toLowerCase());
            if (head != null && "1".equals(String.valueOf(head.get("type")).trim())) {
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                String poEntryId = entry.getString("poentryid");
                if (poEntryId != null && !poEntryId.trim().isEmpty()) {
                    result.add(bill);
                    // One linked entry is enough, and the break adds each bill only once.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 按外部订单分录id查询采购订单分录信息，entryId 为订单分录主键
     */
    public static DynamicObjectCollection querySrcBillInfo(List<Object> poEntryIds) {
        List<String> ids = new ArrayList<>(poEntryIds.size());
        for (Object id : poEntryIds) {
            // Ids become strings for the poentryid filter. In the query, materialentry.id is
            // aliased entryId, the order's own entry key.
            ids.add(String.valueOf(id));
        }
        return QueryServiceHelper.query("pur_order",
                "id,billno,taxtype,materialentry.id entryId,materialentry.poentryid poentryid,materialentry.price price,"
                        + "materialentry.taxprice taxprice,materialentry.dctrate dctrate,materialentry.taxrate taxrate",
                new QFilter[] { new QFilter("materialentry.poentryid", "in", ids) });
    }

    /**
     * 订单累计退货数量反写：audit 加，其余减（不小于0）；字段名含 base 的取基本数量
     */
    public static void writeBackOrderReturnInfo(List<DynamicObject> bills, List<String> fields, String entryKey,
            String operation) {
        Map<String, BigDecimal> qtyMap = new HashMap<>();
        Map<String, BigDecimal> baseQtyMap = new HashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                String poEntryId = entry.getString("poentryid");
                if (poEntryId == null || poEntryId.trim().isEmpty()) {
                    continue;
                }
                // Quantities are summed per poentryid after abs(), so signs are ignored. For
                // example, entries of -3 and 2 on one order entry give 5.
                qtyMap.merge(poEntryId, entry.getBigDecimal("qty").abs(), BigDecimal::add);
                baseQtyMap.merge(poEntryId, entry.getBigDecimal("basicqty").abs(), BigDecimal::add);
            }
        }
        if (qtyMap.isEmpty()) {
            return;
        }
        // The field list is joined so that [a, b] selects materialentry.a,materialentry.b next to
        // the id columns.
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", "id,billno,materialentry.poentryid,materialentry."
                + String.join(",materialentry.", fields), new QFilter[] { new QFilter("materialentry.poentryid", "in", qtyMap.keySet()) });
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("materialentry")) {
                String poEntryId = entry.getString("poentryid");
                if (!qtyMap.containsKey(poEntryId)) {
                    continue;
                }
                for (String field : fields) {
                    // A field whose name contains base takes the summed basicqty, and any other
                    // field takes the summed qty.
                    BigDecimal qty = field.contains("base") ? baseQtyMap.get(poEntryId) : qtyMap.get(poEntryId);
                    BigDecimal value = entry.getBigDecimal(field);
                    // Audit adds the returned quantity. Any other operation subtracts it and
                    // clamps at zero, so 4 minus 5 gives 0 and undoing never leaves a negative
                    // total.
                    value = "audit".equals(operation) ? value.add(qty) : value.subtract(qty).max(BigDecimal.ZERO);
                    entry.set(field, value);
                }
            }
        }
        // All loaded orders are saved in one call.
        SaveServiceHelper.save(orders);
    }

    /**
     * 已有收货或入库数量的订单置为已确认
     */
    public static void updateOrderCfmStatusByPks(Object[] pks, String entityKey) {
        // Delegates to the confirm check that SaloutUtil also uses.
        updateCfmStatusByQty(pks, entityKey);
    }

    /**
     * Loads the bills with their summed receipt and instock base quantities. Any bill not yet
     * confirmed that has a positive quantity on some entry gets cfmstatus set to the confirm
     * value, and only those bills are saved.
     */
    static void updateCfmStatusByQty(Object[] pks, String entityKey) {
        // Null or empty keys end early without a load.
        if (pks == null || pks.length == 0) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityKey,
                "id,cfmstatus,materialentry.sumreceiptbaseqty,materialentry.suminstockbaseqty",
                new QFilter[] { new QFilter("id", "in", pks) });
        List<DynamicObject> changed = new ArrayList<>(bills.length);
        String confirm = ConfirmStatusEnum.CONFIRM.getVal();
        for (DynamicObject bill : bills) {
            if (confirm.equals(bill.getString("cfmstatus"))) {
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                // signum() > 0 needs a positive sum, so zero or negative sums leave the status as
                // it is.
                if (entry.getBigDecimal("sumreceiptbaseqty").signum() > 0 || entry.getBigDecimal("suminstockbaseqty").signum() > 0) {
                    bill.set("cfmstatus", confirm);
                    changed.add(bill);
                    break;
                }
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
