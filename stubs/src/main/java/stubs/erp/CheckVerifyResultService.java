// Stand-in for the outside ERP's accounts-payable verification check (the real ERP is not here).
package stubs.erp;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CheckVerifyResultService {

    /** True when a line of the given bills has already been verified against payables. */
    public Boolean isVerifying(String entityNumber, Set<Long> billIds) {
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "billentry.verifiedqty verifiedqty",
                new QFilter[] { new QFilter("id", "in", billIds) })) {
            if (row.getBigDecimal("verifiedqty").compareTo(BigDecimal.ZERO) != 0) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
