/*
 * Contract for recomputing a bill's entry amounts and totals in place.
 */
package kd.scm.common.util.caldynamic;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据金额重算
 */
public interface ICalDynamic {

    void reCalBill(DynamicObject bill, String entryKey);
}
