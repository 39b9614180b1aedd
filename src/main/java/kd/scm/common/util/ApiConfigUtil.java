/*
 * Each check asks whether an enabled scm_apiconfig row of the named system type exists; every call
 * runs a fresh query, and nothing is cached.
 */
package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 外部系统对接配置 (scm_apiconfig: systemtype, enable)
 */
public class ApiConfigUtil {

    public static boolean hasXKScmConfig() {
        return hasConfig("XK");
    }

    public static boolean hasCQScmConfig() {
        return hasConfig("CQ");
    }

    public static boolean hasEASConfig() {
        return hasConfig("EAS");
    }

    /**
     * Both filters must hold: the type matches and enable is true.
     */
    private static boolean hasConfig(String systemType) {
        return QueryServiceHelper.exists("scm_apiconfig",
                new QFilter[] { new QFilter("systemtype", "=", systemType), new QFilter("enable", "=", true) });
    }
}
