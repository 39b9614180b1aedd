/*
 * Upserts bills from a message: it parses each bill in param "data" and its "entryentity" rows,
 * loads the stored bills with the same numbers, updates them or creates new ones, saves all in one
 * call and returns each bill number with its saved primary key. Subclasses name the entity and may
 * change the entry key and the number field. The hooks run in a fixed order:
 * setHeadDefaultProperties, setValues and setHeadSpecialProperties for each bill, then
 * setEntryDefaultProperties for each row, then beforeAddEntity before the save and afterAddEntity,
 * afterAddEntityTransaction and getAttachments after it. Bills match on their number without
 * regard to case, and rows match on seq.
 */
package kd.scm.common.eip.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * 按报文同步单据：报文 data 为单据数组，分录行在 entryentity 下
 */
public abstract class BillCoreHelper {

    /**
     * Used both to load stored bills and to create new ones and read their metadata.
     */
    protected abstract String getEntityKey();

    protected String getEntryKey() {
        return "materialentry";
    }

    protected String getBillNumber() {
        return "billno";
    }

    // 返回 单据编号 -> 保存后的单据id
    public Map<String, Object> execute(Map<String, Object> param) {
        // key:单据编号（小写）；key:单据编号_分录序号
        Map<String, Map<String, Object>> headDataMap = new LinkedHashMap<>();
        // Example: bill "PO-01" with two rows that have no seq is stored under "po-01_1" and
        // "po-01_2".
        Map<String, Map<String, Object>> entryDataMap = new LinkedHashMap<>();
        // Rows of each bill in message order, keyed by the lower-case bill number.
        Map<String, List<Map<String, Object>>> billEntryMap = new HashMap<>();
        // Union of keys over all bills and rows, so the select covers any field at least one bill
        // sends.
        Set<String> headKeys = new HashSet<>();
        Set<String> entryKeys = new HashSet<>();
        // Numbers keep their original case for the "in" query; matching later is done in lower
        // case.
        Set<String> billNos = new HashSet<>();
        List<Object> list = JSONArray.fromObject(param.get("data"));
        for (Object item : list) {
            Map<String, Object> head = JSONObject.fromObject(item);
            // String.valueOf turns a missing number into the text "null".
            String billNo = String.valueOf(head.get(getBillNumber()));
            billNos.add(billNo);
            headKeys.addAll(head.keySet());
            // Numbers that differ only in case share one key, so the later bill replaces the
            // earlier one here and in billEntryMap.
            headDataMap.put(billNo.toLowerCase(), head);
            List<Map<String, Object>> rows = new ArrayList<>();
            // Nested arrays parsed by JSONObject are JSONArray, which is a List; any other value
            // leaves the bill with an empty row list.
            if (head.get("entryentity") instanceof List) {
                for (Object entry : (List<?>) head.get("entryentity")) {
                    Map<String, Object> row = JSONObject.fromObject(entry);
                    entryKeys.addAll(row.keySet());
                    Object seq = row.get("seq");
                    // Without seq a row is keyed by its 1-based position in its bill, e.g. the
                    // third row gets "_3".
                    entryDataMap.put(billNo.toLowerCase() + "_" + (seq == null ? rows.size() + 1 : seq), row);
                    rows.add(row);
                }
            }
            // Every bill gets an entry, even an empty list, so the lookup at 202 never returns
            // null.
            billEntryMap.put(billNo.toLowerCase(), rows);
        }

        String entryKey = getEntryKey();
        // Example select:
        // "id,billno,supplier,materialentry.id,materialentry.seq,materialentry.qty".
        StringBuilder select = new StringBuilder(getSelectfields(headKeys));
        for (String field : getEntrySelectfields(entryKeys, entryKey).split(",")) {
            select.append(',').append(entryKey).append('.').append(field.trim());
        }
        Map<String, DynamicObject> existMap = new HashMap<>();
        // Only stored bills are loaded, and only with the fields this message actually carries.
        for (DynamicObject obj : BusinessDataServiceHelper.load(getEntityKey(), select.toString(),
                new QFilter[] { new QFilter(getBillNumber(), "in", billNos) })) {
            // Keyed in lower case to match the headDataMap keys.
            existMap.put(obj.getString(getBillNumber()).toLowerCase(), obj);
        }

        List<DynamicObject> dynamicObjects = new ArrayList<>(headDataMap.size());
        for (Map.Entry<String, Map<String, Object>> head : headDataMap.entrySet()) {
            DynamicObject obj = existMap.get(head.getKey());
            if (obj == null) {
                // A new bill starts with an empty entry collection, so every one of its rows
                // becomes a new row.
                obj = BusinessDataServiceHelper.newDynamicObject(getEntityKey());
            }
            // Hooks may return a different object, so the result is reassigned.
            obj = setHeadDefaultProperties(obj);
            setValues(obj, head.getValue());
            obj = setHeadSpecialProperties(obj);
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection(entryKey);
            for (Map<String, Object> row : billEntryMap.get(head.getKey())) {
                DynamicObject entry = null;
                // The loop does not stop at a match, so the last row with an equal seq wins; seq 2
                // and "2" match because both are compared as strings.
                for (DynamicObject oldEntry : entryCol) {
                    // A row without seq never matches, so it is always appended, even on a stored
                    // bill; stored rows absent from the message are kept.
                    if (row.get("seq") != null && String.valueOf(row.get("seq")).equals(oldEntry.getString("seq"))) {
                        entry = oldEntry;
                    }
                }
                // The default hook runs on matched rows as well as on new ones; addNew appends the
                // row to the bill's collection.
                entry = setEntryDefaultProperties(entry == null ? entryCol.addNew() : entry);
                setValues(entry, row);
            }
            dynamicObjects.add(obj);
        }

        // Runs before the save, so it can still change the bills or the list.
        beforeAddEntity(dynamicObjects, headDataMap, entryDataMap);
        // The list is refilled with the objects the save returns, so the later hooks and the
        // result see the saved primary keys.
        Object[] saved = SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        dynamicObjects.clear();
        for (Object obj : saved) {
            dynamicObjects.add((DynamicObject) obj);
        }
        afterAddEntity(dynamicObjects, headDataMap, entryDataMap);
        afterAddEntityTransaction(dynamicObjects, headDataMap, entryDataMap);
        // Attachments go in a separate save after the bills are saved; nothing is saved when the
        // list is empty.
        List<DynamicObject> attachments = getAttachments(dynamicObjects, headDataMap, entryDataMap);
        if (!attachments.isEmpty()) {
            SaveServiceHelper.save(attachments.toArray(new DynamicObject[0]));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (DynamicObject obj : dynamicObjects) {
            // Keyed by the number as saved, in its original case; equal numbers overwrite each
            // other.
            result.put(obj.getString(getBillNumber()), obj.getPkValue());
        }
        return result;
    }

    // 报文字段写到同名属性（id 为外部单据id，不写）
    private void setValues(DynamicObject obj, Map<String, Object> data) {
        // Only keys that are properties of the object's type are written; other message keys are
        // skipped.
        Set<String> props = getPropertyNames(obj.getDataEntityType());
        for (Map.Entry<String, Object> item : data.entrySet()) {
            String key = item.getKey();
            // Keys whose current value is a collection, such as entry rows, are never overwritten
            // by a flat value.
            if ("id".equals(key) || !props.contains(key) || obj.get(key) instanceof DynamicObjectCollection) {
                continue;
            }
            // JSONNull becomes Java null, so an explicit null in the message clears the property.
            obj.set(key, JSONNull.getInstance().equals(item.getValue()) ? null : item.getValue());
        }
    }

    private static Set<String> getPropertyNames(DynamicObjectType type) {
        Set<String> names = new LinkedHashSet<>();
        for (IDataEntityProperty property : type.getProperties()) {
            names.add(property.getName());
        }
        return names;
    }

    // 已有单据的表头查询字段：id、单据编号与报文中的表头字段
    protected String getSelectfields(Set<String> keySet) {
        // A blank object is created only to read the entity's metadata.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(getEntityKey());
        StringBuilder fields = new StringBuilder("id,").append(getBillNumber());
        for (String name : getPropertyNames(obj.getDataEntityType())) {
            // id and the number field are already at the front, and collections cannot be selected
            // as head fields.
            if (keySet.contains(name) && !"id".equals(name) && !getBillNumber().equals(name)
                    && !(obj.get(name) instanceof DynamicObjectCollection)) {
                fields.append(',').append(name);
            }
        }
        return fields.toString();
    }

    // 分录查询字段（不带分录标识前缀）：id、seq 与报文中的分录字段
    protected String getEntrySelectfields(Set<String> keySet, String entryKey) {
        // Names come without the entry prefix; execute adds "entryKey." to each one.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(getEntityKey());
        StringBuilder fields = new StringBuilder("id,seq");
        // Reads the row type from the entry collection of a blank bill.
        for (String name : getPropertyNames(obj.getDynamicObjectCollection(entryKey).getDynamicObjectType())) {
            if (keySet.contains(name) && !"id".equals(name) && !"seq".equals(name)) {
                fields.append(',').append(name);
            }
        }
        return fields.toString();
    }

    /**
     * Default hooks return the object unchanged.
     */
    protected DynamicObject setHeadDefaultProperties(DynamicObject obj) {
        return obj;
    }

    protected DynamicObject setHeadSpecialProperties(DynamicObject obj) {
        return obj;
    }

    protected DynamicObject setEntryDefaultProperties(DynamicObject obj) {
        return obj;
    }

    protected void beforeAddEntity(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap,
            Map<String, Map<String, Object>> entryDataMap) {
    }

    protected void afterAddEntity(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap,
            Map<String, Map<String, Object>> entryDataMap) {
    }

    protected void afterAddEntityTransaction(List<DynamicObject> dynamicObjects,
            Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap) {
    }

    // 需保存的附件数据，默认无
    protected List<DynamicObject> getAttachments(List<DynamicObject> dynamicObjects,
            Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap) {
        // Returns a new empty list, so execute skips the extra save.
        return new ArrayList<>();
    }
}
