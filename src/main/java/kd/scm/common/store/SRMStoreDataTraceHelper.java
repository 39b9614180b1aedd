/*
 * Passes bills straight to SaveServiceHelper.save and returns that result, doing nothing else.
 */
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据保存（数据追溯）
 */
public class SRMStoreDataTraceHelper {

    public static Object[] saveStoreData(DynamicObject[] objs) {
        return SaveServiceHelper.save(objs);
    }
}
