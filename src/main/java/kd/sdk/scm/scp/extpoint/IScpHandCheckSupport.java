/*
 * Its only method defaults to returning null, not an empty map, for implementations that do not
 * override it.
 */
package kd.sdk.scm.scp.extpoint;

import java.util.Map;

/**
 * 手动对账采购协同单据查询的扩展点：返回附加过滤条件（字段 -> 操作符 -> 值）
 */
public interface IScpHandCheckSupport {

    default Map<String, Map<String, Object>> getFilterMap(Map<String, Object> customParams, String entityKey) {
        return null;
    }
}
