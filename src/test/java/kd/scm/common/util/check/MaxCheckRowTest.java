/*
 * Saves scm_param records and checks which value getMaxCheckRow reads for a form and key.
 */
package kd.scm.common.util.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

// The row limit of one check query is the scp_check bill parameter, 10000 when unset or not a whole number
class MaxCheckRowTest {

    @BeforeEach
    void reset() {
        MemoryStore.reset();
        // Also removes any stored maxcheckdata parameter, so the first lookup finds none.
        DeleteServiceHelper.delete("scm_param", new QFilter[] { new QFilter("paramkey", "=", "maxcheckdata") });
    }

    private static void param(String value) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("scm_param");
        p.set("formid", "scp_check");
        p.set("paramkey", "maxcheckdata");
        p.set("paramvalue", value);
        SaveServiceHelper.save(new DynamicObject[] { p });
    }

    @Test
    void readsIntegerParameterElseDefault() {
        assertEquals(10000, HandCheckUtil.getMaxCheckRow("scp_check", "maxcheckdata"));
        param("5000");
        assertEquals(5000, HandCheckUtil.getMaxCheckRow("scp_check", "maxcheckdata"));
        // The parameter is saved for scp_check only, so a lookup for pur_check finds none and gets
        // 10000.
        assertEquals(10000, HandCheckUtil.getMaxCheckRow("pur_check", "maxcheckdata"));
        // Removes the 5000 record before saving a non-numeric value, so only that value can be
        // read.
        DeleteServiceHelper.delete("scm_param", new QFilter[] { new QFilter("paramkey", "=", "maxcheckdata") });
        param("many");
        assertEquals(10000, HandCheckUtil.getMaxCheckRow("scp_check", "maxcheckdata"));
    }
}
