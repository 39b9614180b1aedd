/*
 * Turns nested condition maps into QFilter arrays and hands them to the platform's load and query
 * helpers, so callers can describe filters as plain data. Every public method sends its map
 * through map2QFilter before loading or querying.
 */
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Loads and queries under condition maps: field -> {operator -> value}. Operator "of" holds a
 * filter text (the field is only a slot), "qfilter" a ready QFilter; the rest give
 * new QFilter(field, operator, value). All conditions are and-ed.
 */
public class ORMUtil {

    public static DynamicObject[] load(String entity, String fields, Map<String, Map<String, Object>> conditions) {
        return BusinessDataServiceHelper.load(entity, fields, map2QFilter(conditions));
    }

    public static DynamicObject[] load(String entity, String fields, Map<String, Map<String, Object>> conditions,
                                       String orderBy) {
        return BusinessDataServiceHelper.load(entity, fields, map2QFilter(conditions), orderBy);
    }

    public static DynamicObjectCollection queryDynamicObjectCollection(String entity, String select,
                                                                       Map<String, Map<String, Object>> conditions) {
        return QueryServiceHelper.query(entity, select, map2QFilter(conditions));
    }

    public static QFilter[] map2QFilter(Map<String, Map<String, Object>> conditions) {
        // The list is sized by field count, but each operator under a field adds its own filter:
        // {"billno": {"in": nos, "!=": "X"}} gives two filters.
        List<QFilter> filters = new ArrayList<>(conditions.size());
        for (Map.Entry<String, Map<String, Object>> field : conditions.entrySet()) {
            for (Map.Entry<String, Object> cond : field.getValue().entrySet()) {
                String operator = cond.getKey();
                if ("qfilter".equals(operator)) {
                    // The field key is ignored here, and a value that is not a QFilter fails the
                    // cast with a ClassCastException.
                    filters.add((QFilter) cond.getValue());
                } else if ("of".equals(operator)) {
                    // The value must be a String filter text, or the cast fails.
                    filters.add(QFilter.of((String) cond.getValue()));
                } else {
                    filters.add(new QFilter(field.getKey(), operator, cond.getValue()));
                }
            }
        }
        // An empty condition map yields an empty array.
        return filters.toArray(new QFilter[0]);
    }
}
