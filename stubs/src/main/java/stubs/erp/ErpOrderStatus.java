// Stand-in for the outside ERP (the real ERP is not here): writes status fields on the ERP's purchase orders.
package stubs.erp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Ids may be numbers or digit strings; count is the number of orders found and loaded, which can
 * be fewer than the ids given.
 */
final class ErpOrderStatus {

    static Map<String, Object> update(String entity, Map<String, Object> values, Object ids) {
        List<Long> pks = new ArrayList<>();
        for (Object id : (Collection<?>) ids) {
            pks.add(Long.valueOf(String.valueOf(id)));
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load(entity, "id," + String.join(",", values.keySet()),
                new QFilter[] { new QFilter("id", "in", pks) });
        for (DynamicObject order : orders) {
            values.forEach(order::set);
        }
        SaveServiceHelper.save(orders);
        Map<String, Object> reply = new HashMap<>(2);
        reply.put("isSuccess", Boolean.TRUE);
        reply.put("count", orders.length);
        return reply;
    }
}
