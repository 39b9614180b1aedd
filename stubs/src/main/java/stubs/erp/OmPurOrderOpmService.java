// Stand-in for the outside ERP's outsourcing purchase-order service (the real ERP is not here).
package stubs.erp;

import java.util.HashMap;
import java.util.Map;

public class OmPurOrderOpmService {

    /** Writes the confirm and/or logistics status the request carries on the orders of the given entity. */
    public Map<String, Object> writeBackStatus(Map<String, Object> param) {
        Map<String, Object> values = new HashMap<>(2);
        for (String key : new String[] { "confirmstatus", "logisticsstatus" }) {
            if (param.containsKey(key)) {
                values.put(key, param.get(key));
            }
        }
        return ErpOrderStatus.update((String) param.get("entity"), values, param.get("ids"));
    }
}
