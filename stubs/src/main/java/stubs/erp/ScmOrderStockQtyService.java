// Stand-in for the outside ERP's received and in-stock base quantities per purchase-order line (the real ERP is not here).
package stubs.erp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Only poentryid values made only of digits are looked up, and other rows are left out of the
 * reply. A line with no receive or in-stock rows reports 0 for that sum.
 */
public class ScmOrderStockQtyService {

    /** {poentryid: {"receiveBaseQtySum": n, "inBaseQtySum": n}} as text, summed over the ERP's receive and in-stock bill lines. */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, String>> queryStockBaseQty(Map<String, Object> param) {
        Set<Long> lineIds = new HashSet<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) param.get("data")) {
            Object poEntryId = row.get("poentryid");
            if (poEntryId != null && String.valueOf(poEntryId).matches("\\d+")) {
                lineIds.add(Long.valueOf(String.valueOf(poEntryId)));
            }
        }
        Map<String, Map<String, String>> reply = new HashMap<>();
        if (lineIds.isEmpty()) {
            return reply;
        }
        Map<String, BigDecimal> received = sum("im_purreceivebill", lineIds);
        Map<String, BigDecimal> inStock = sum("im_purinbill", lineIds);
        for (Long lineId : lineIds) {
            Map<String, String> qty = new HashMap<>(2);
            qty.put("receiveBaseQtySum", received.getOrDefault(String.valueOf(lineId), BigDecimal.ZERO).toPlainString());
            qty.put("inBaseQtySum", inStock.getOrDefault(String.valueOf(lineId), BigDecimal.ZERO).toPlainString());
            reply.put(String.valueOf(lineId), qty);
        }
        return reply;
    }

    private static Map<String, BigDecimal> sum(String entity, Set<Long> lineIds) {
        Map<String, BigDecimal> sums = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity,
                "billentry.srcbillentryid srcbillentryid,billentry.baseqty baseqty",
                new QFilter[] { new QFilter("billentry.srcbillentryid", "in", lineIds) })) {
            sums.merge(row.getString("srcbillentryid"), row.getBigDecimal("baseqty"), BigDecimal::add);
        }
        return sums;
    }
}
