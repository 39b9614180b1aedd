package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应用与单据参数 (scm_param: formid = app or form id, paramkey, paramvalue as text)
 */
public class ParamUtil {

    /**
     * The parameter's value: Boolean for "true"/"false", Integer for a whole number, else the text; null when not set.
     */
    public static Object getBillParam(String formId, String paramKey) {
        DynamicObject param = QueryServiceHelper.queryOne("scm_param", "paramvalue",
                new QFilter[] { new QFilter("formid", "=", formId), new QFilter("paramkey", "=", paramKey) });
        if (param == null) {
            return null;
        }
        String value = param.getString("paramvalue").trim();
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.valueOf(value);
        }
        return value.matches("-?\\d{1,9}") ? Integer.valueOf(value) : value;
    }

    /**
     * An application switch; false when not set.
     */
    public static Boolean getBooleanParam(String appId, String paramKey) {
        return Boolean.TRUE.equals(getBillParam(appId, paramKey));
    }
}
