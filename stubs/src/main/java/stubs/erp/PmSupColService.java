// Stand-in for the outside ERP's supplier-collaboration service on purchase orders (the real ERP is not here).
package stubs.erp;

import java.util.Collections;
import java.util.Map;

public class PmSupColService {

    public Map<String, Object> upOrderConfirmStatus(Map<String, Object> param) {
        return ErpOrderStatus.update("pm_purorderbill",
                Collections.singletonMap("confirmstatus", param.get("status")), param.get("ids"));
    }

    public Map<String, Object> upLogisticsStatus(Map<String, Object> param) {
        return ErpOrderStatus.update("pm_purorderbill",
                Collections.singletonMap("logisticsstatus", param.get("status")), param.get("ids"));
    }
}
