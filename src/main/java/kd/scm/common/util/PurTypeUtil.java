/*
 * Lists purchase type ids from pm_purtype. Check type 2 selects stock types, and any other value,
 * null included, selects non-stock types.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购类型
 */
public class PurTypeUtil {

    /**
     * 核对范围 "2"（入库）取库存类采购类型，其余取非库存类
     */
    public static List<Object> getPurTypeByCheckType(String checkType) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("pm_purtype", "id",
                new QFilter[] { new QFilter("isstock", "=", "2".equals(checkType)) })) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
