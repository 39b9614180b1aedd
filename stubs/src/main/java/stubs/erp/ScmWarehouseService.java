// Stand-in for the outside ERP's receiving-warehouse settings per supplier and org (the real ERP is not here).
package stubs.erp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScmWarehouseService {

    /** {"supplierId-orgId": "warehouseId-locationId"} for each requested row with a setting; location 0 when none. */
    @SuppressWarnings("unchecked")
    public Map<String, String> getWarehouseBySupplier(Map<String, Object> param) {
        Map<String, String> settings = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("im_supplierwarehouse", "supplier,org,warehouse,location",
                new QFilter[0])) {
            settings.put(row.getString("supplier") + "-" + row.getString("org"),
                    row.getLong("warehouse") + "-" + row.getLong("location"));
        }
        Map<String, String> reply = new HashMap<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) param.get("data")) {
            String key = row.get("supplier") + "-" + row.get("org");
            if (settings.containsKey(key)) {
                reply.put(key, settings.get(key));
            }
        }
        return reply;
    }
}
