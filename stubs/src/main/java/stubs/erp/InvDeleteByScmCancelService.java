// Stand-in for the outside ERP's inventory service that deletes bills made from a cancelled SRM receipt (the real ERP is not here).
package stubs.erp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class InvDeleteByScmCancelService {

    /** Deletes the bills unless one of them is audited; then nothing is deleted and each audited bill is reported. */
    public Map<String, Object> deleteScmDownInvBill(Map<String, Object> param) {
        String entityName = (String) param.get("entityName");
        List<Long> ids = new ArrayList<>();
        for (Object id : (Iterable<?>) param.get("ids")) {
            ids.add(Long.valueOf(String.valueOf(id)));
        }
        QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
        Map<String, String> errors = new HashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityName, "id,billno,billstatus", filters)) {
            if ("C".equals(bill.getString("billstatus"))) {
                errors.put(bill.getString("id"), bill.getString("billno") + " is audited and cannot be deleted");
            }
        }
        Map<String, Object> reply = new HashMap<>(2);
        reply.put("isSuccess", errors.isEmpty());
        if (errors.isEmpty()) {
            DeleteServiceHelper.delete(entityName, filters);
        } else {
            reply.put("message", errors);
        }
        return reply;
    }
}
