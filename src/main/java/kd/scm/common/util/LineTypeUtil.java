/*
 * Reads line types from bd_linetype. One method maps each control criterion to a line type id, and
 * the other lists ids by whether the line type is stock-managed.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 行类型
 */
public class LineTypeUtil {

    /**
     * 控制标准 -> 行类型id
     */
    public static Map<String, Long> getControlcriterionLineType() {
        Map<String, Long> map = new HashMap<>();
        // Rows are sorted by number.
        for (DynamicObject row : QueryServiceHelper.query("bd_linetype", "id,controlcriterion", new QFilter[0], "number")) {
            String criterion = row.getString("controlcriterion");
            if (criterion != null && !criterion.isEmpty()) {
                // putIfAbsent keeps the first row for each criterion, so when several line types
                // share a criterion, the first in number order wins. Blank criteria are skipped.
                map.putIfAbsent(criterion, row.getLong("id"));
            }
        }
        return map;
    }

    /**
     * 库存类（isStorage=true）或非库存类行类型id
     */
    public static List<Object> getLineTypeByStorage(boolean isStorage) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_linetype", "id",
                new QFilter[] { new QFilter("isstock", "=", isStorage) })) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
