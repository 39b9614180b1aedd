/*
 * Checks which business-type numbers BussinessTypeUtils treats as Om by prefix, first on bare
 * numbers and then on bd_biztype rows saved here next to the preset rows. In the assertions,
 * prefix 604 goes with the PmOm checks and WX110 with the CpOm checks.
 */
package kd.scm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BussinessTypeUtilsTest {

    @BeforeEach
    void reset() {
        MemoryStore.reset();
    }

    private static DynamicObject saveBizType(String number) {
        DynamicObject bizType = BusinessDataServiceHelper.newDynamicObject("bd_biztype");
        bizType.set("number", number);
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[] { bizType })[0];
    }

    @Test
    void numbersAreMatchedByPrefix() {
        // 6040 starts with 604 and WX1102 with WX110; 110 matches neither, and null gives false
        // instead of throwing.
        assertTrue(BussinessTypeUtils.isOmBussinessType("6040"));
        assertTrue(BussinessTypeUtils.isOmBussinessType("WX1102"));
        assertFalse(BussinessTypeUtils.isOmBussinessType("110"));
        assertFalse(BussinessTypeUtils.isOmBussinessType(null));
        assertTrue(BussinessTypeUtils.IsBizType("1401", "140"));
    }

    @Test
    void storedBizTypesAreCheckedByIdAndObject() {
        // 604A counts although it is not all digits, since only the prefix is compared.
        DynamicObject pmOm = saveBizType("604A");
        DynamicObject cpOm = saveBizType("WX1109");
        assertTrue(BussinessTypeUtils.checkIsPmOmBizTypeId((Long) pmOm.getPkValue()));
        assertFalse(BussinessTypeUtils.checkIsCpOmBizTypeId((Long) pmOm.getPkValue()));
        assertTrue(BussinessTypeUtils.checkIsCpOmBizTypeId((Long) cpOm.getPkValue()));
        assertTrue(BussinessTypeUtils.checkOmBussinessType(cpOm));
        // A null id or a null object is answered with false.
        assertFalse(BussinessTypeUtils.checkBizTypeId(null, "604"));
        assertFalse(BussinessTypeUtils.checkOmBussinessType(null));
    }

    @Test
    void idListsCoverEveryMatchingNumber() {
        DynamicObject pmOm = saveBizType("6041");
        DynamicObject cpOm = saveBizType("WX1102");
        // preset rows (data/bd_biztype.json): 604 = 100604, WX110 = 100700, 140 = 100140
        assertEquals(new HashSet<>(Arrays.asList(100604L, pmOm.getPkValue(), 100700L, cpOm.getPkValue())),
                new HashSet<>(BussinessTypeUtils.getOmBussnissTypeIds()));
        assertEquals(new HashSet<>(Arrays.asList(100604L, pmOm.getPkValue())),
                new HashSet<>(BussinessTypeUtils.getPmOmBussnissTypeIds()));
        // For "14" only the preset row 140 comes back; 6041 and WX1102 are not included.
        assertEquals(Arrays.asList(100140L), BussinessTypeUtils.getBussnissTypeIdsBySuffix("14"));
    }
}
