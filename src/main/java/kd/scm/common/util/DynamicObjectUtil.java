/*
 * Turns DynamicObject bills and rows into maps and name lists, and filters bills by whether their
 * entry rows were already pushed to a target entity. The map helpers read only the data already in
 * memory. getUnPushBillObjs queries BOTP link records and then the target entity, once per bill.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * DynamicObject 转换
 */
public class DynamicObjectUtil {

    /**
     * Property name -> value of the object's own fields; entries are left out, a reference gives its id.
     */
    public static Map<String, Object> plainObject2Map(DynamicObject obj) {
        Map<String, Object> map = new HashMap<>(16);
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(property.getName());
            // Entry collections are skipped, so only header-level values are copied.
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            // A reference field is reduced to its primary key so the map holds plain values, and a
            // null reference stays null.
            map.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return map;
    }

    /**
     * Entry rows of all bills keyed by the text of their field.
     */
    public static Map<String, DynamicObject> arraysToMap(List<DynamicObject> bills, String entryKey, String field) {
        Map<String, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            // putAll lets a later row with the same key text replace an earlier one, across bills
            // as well.
            map.putAll(colsToMap(bill.getDynamicObjectCollection(entryKey), field));
        }
        return map;
    }

    /**
     * Rows keyed by the text of their field.
     */
    public static Map<String, DynamicObject> colsToMap(DynamicObjectCollection cols, String field) {
        Map<String, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject row : cols) {
            // When rows share the same field text, only the last row is kept.
            map.put(row.getString(field), row);
        }
        return map;
    }

    /**
     * Maps each property name of the object's type to itself, which gives a name lookup over all
     * its properties.
     */
    public static Map<String, String> getDynamicObjectKeyMap(DynamicObject obj) {
        Map<String, String> map = new HashMap<>(16);
        for (String name : getEntryentityProperties(obj.getDataEntityType())) {
            map.put(name, name);
        }
        return map;
    }

    /**
     * Lists every property of the type, header fields and entry collections alike, in the type's
     * order.
     */
    public static List<String> getEntryentityProperties(DynamicObjectType type) {
        List<String> names = new ArrayList<>(16);
        for (IDataEntityProperty property : type.getProperties()) {
            names.add(property.getName());
        }
        return names;
    }

    /**
     * The bills none of whose entry rows has been pushed (BOTP links) to a row of targetEntity.
     */
    public static List<DynamicObject> getUnPushBillObjs(List<DynamicObject> bills, String targetEntity,
                                                        String entryKey) {
        List<DynamicObject> unPushBills = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
            Long[] entryIds = new Long[entries.size()];
            for (int i = 0; i < entryIds.length; i++) {
                // Entry and bill ids are parsed from the primary key text, so the keys must be
                // numeric.
                entryIds[i] = Long.valueOf(entries.get(i).getPkValue().toString());
            }
            // One tracker lookup per bill returns the target rows linked from its entry rows, and
            // their entry ids fill the set.
            List<BFRow> rows = BFTrackerServiceHelper.loadTargetRowIds(bill.getDataEntityType().getName(), entryKey,
                    new Long[] { Long.valueOf(bill.getPkValue().toString()) }, entryIds, OperateOption.create());
            Set<Long> targetEntryIds = new HashSet<>(rows.size());
            for (BFRow row : rows) {
                targetEntryIds.add(row.getId().getEntryId());
            }
            // A bill counts as unpushed when it has no links at all, or when none of the linked
            // ids is found in targetEntity under entryKey.id. Links to target rows that are no
            // longer there are therefore ignored.
            if (targetEntryIds.isEmpty() || !QueryServiceHelper.exists(targetEntity,
                    new QFilter[] { new QFilter(entryKey + ".id", "in", targetEntryIds) })) {
                unPushBills.add(bill);
            }
        }
        return unPushBills;
    }
}
