/*
 * Pushes source bills to a target entity through BOTP conversion, sets each produced bill's
 * billstatus to the audit value and saves them, returning the saved target bills.
 */
package kd.scm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 下推并审核目标单
 */
public class BillPushAssistUtil {

    /**
     * 下推到目标单（tarEntity），审核后返回目标单
     */
    public static List<DynamicObject> pushToTargetAuditBill(List<DynamicObject> srcBills, String tarEntity, String entryKey,
            String tarBizType) {
        // The source entity name is read from the first bill only, so srcBills must not be empty,
        // and every bill is pushed as that entity.
        List<DynamicObject> targets = ConvertServiceHelper.push(srcBills.get(0).getDataEntityType().getName(), tarEntity,
                entryKey, srcBills);
        for (DynamicObject target : targets) {
            // Only the status field is set here; no audit operation runs before the save.
            target.set("billstatus", BillStatusEnum.AUDIT.getVal());
        }
        SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        return targets;
    }
}
