package kd.scm.common.isc.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集成服务云 (ISC) 对接
 */
public class ISCUtil {

    /**
     * Bills come in through the integration service when an enabled scm_apiconfig row of type "ISC" exists.
     */
    public static boolean isISC() {
        return QueryServiceHelper.exists("scm_apiconfig",
                new QFilter[] { new QFilter("systemtype", "=", "ISC"), new QFilter("enable", "=", true) });
    }
}
