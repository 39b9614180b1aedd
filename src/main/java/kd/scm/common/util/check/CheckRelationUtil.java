/*
 * Builds pur_checkrelation records that link bill entries either to scp_saloutstock entries named
 * in a message map or to the target entries of bills pushed down from them. Both builders first
 * collect candidate links, then pass them to save. For each new record, save deletes any stored
 * record with the same source entry id and target entry id, then saves the whole batch in one
 * call, so rerunning for the same pairs replaces the records instead of duplicating them. Each
 * relation's qty is the absolute value of the source entry's basicqty.
 */
package kd.scm.common.util.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 对账关联（pur_checkrelation）：srcentryid 为单据分录id，billno/tar* 为关联的发货单或下推单
 */
public class CheckRelationUtil {

    private static final String RELATION = "pur_checkrelation";

    private static final String SALOUT = "scp_saloutstock";

    /**
     * 按报文分录（key 为单据分录的 srcentryid）的 saloutentryid 建立单据分录与发货单分录的关联
     */
    public static void createCheckRelation(List<DynamicObject> bills, Map<String, Map<String, Object>> srcEntryIdEntryMap,
            String entityKey, String entryKey) {
        // The maps are keyed by entry object: one holds the linked scp_saloutstock entry id and
        // the other the owning bill, which newRelation needs later.
        Map<DynamicObject, Object> entrySaloutMap = new HashMap<>();
        Map<DynamicObject, DynamicObject> entryBillMap = new HashMap<>();
        List<Long> saloutEntryIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                Map<String, Object> data = srcEntryIdEntryMap.get(entry.getString("srcentryid"));
                // The id is read as trimmed text. A missing map entry, a blank, the text "null"
                // (which String.valueOf gives for a null value) or "0" all mean no link, and
                // Long.valueOf throws NumberFormatException on any other non-numeric text.
                String saloutEntryId = data == null ? null : String.valueOf(data.get("saloutentryid")).trim();
                if (saloutEntryId == null || saloutEntryId.isEmpty() || "null".equals(saloutEntryId) || "0".equals(saloutEntryId)) {
                    continue;
                }
                entrySaloutMap.put(entry, Long.valueOf(saloutEntryId));
                entryBillMap.put(entry, bill);
                saloutEntryIds.add(Long.valueOf(saloutEntryId));
            }
        }
        // With no candidate ids, neither the query nor the save runs.
        if (saloutEntryIds.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> saloutMap = new HashMap<>();
        // A single query covers all collected ids, and rows are keyed by entry id, so an id with
        // no matching row leaves its entry unlinked.
        for (DynamicObject row : QueryServiceHelper.query(SALOUT, "id,billno,materialentry.id entryid",
                new QFilter[] { new QFilter("materialentry.id", "in", saloutEntryIds) })) {
            saloutMap.put(row.getLong("entryid"), row);
        }
        List<DynamicObject> relations = new ArrayList<>();
        for (Map.Entry<DynamicObject, Object> item : entrySaloutMap.entrySet()) {
            DynamicObject salout = saloutMap.get(item.getValue());
            if (salout != null) {
                relations.add(newRelation(entityKey, entryBillMap.get(item.getKey()), item.getKey(), SALOUT,
                        salout.getLong("id"), salout.getLong("entryid"), salout.getString("billno")));
            }
        }
        save(relations);
    }

    /**
     * 按下推关系建立单据分录与下推目标单分录的关联
     */
    public static void createCheckRelation(List<DynamicObject> bills, List<DynamicObject> targets, String entityKey) {
        // Null or empty targets return before the source map is built.
        if (targets == null || targets.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject[]> srcEntryMap = new HashMap<>();
        for (DynamicObject bill : bills) {
            // This overload reads the fixed materialentry collection and casts each primary key to
            // Long for the lookup below.
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                srcEntryMap.put((Long) entry.getPkValue(), new DynamicObject[] { bill, entry });
            }
        }
        List<DynamicObject> relations = new ArrayList<>();
        for (DynamicObject target : targets) {
            String tarEntity = target.getDataEntityType().getName();
            DynamicObjectCollection tarEntries = target.getDynamicObjectCollection("materialentry");
            Long[] tarEntryIds = new Long[tarEntries.size()];
            for (int i = 0; i < tarEntryIds.length; i++) {
                tarEntryIds[i] = (Long) tarEntries.get(i).getPkValue();
            }
            // Each tracker row pairs a target entry (getId) with its source row (getSId). Only
            // sources among the given bills' entries become relations, carrying the target's bill
            // id and billno.
            for (BFRow row : BFTrackerServiceHelper.loadSourceRowIds(tarEntity, "materialentry", tarEntryIds)) {
                DynamicObject[] src = srcEntryMap.get(row.getSId().getEntryId());
                if (src != null) {
                    relations.add(newRelation(entityKey, src[0], src[1], tarEntity, (Long) target.getPkValue(),
                            row.getId().getEntryId(), target.getString("billno")));
                }
            }
        }
        save(relations);
    }

    private static DynamicObject newRelation(String entityKey, DynamicObject bill, DynamicObject entry, String tarEntity,
            Long tarBillId, Long tarEntryId, String billNo) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(RELATION);
        relation.set("srcentitykey", entityKey);
        relation.set("srcbillid", bill.getPkValue());
        relation.set("srcentryid", String.valueOf(entry.getPkValue()));
        relation.set("tarentitykey", tarEntity);
        relation.set("tarbillid", tarBillId);
        relation.set("tarentryid", tarEntryId);
        relation.set("billno", billNo);
        // abs stores the magnitude, so an entry with basicqty -5 gets qty 5.
        relation.set("qty", entry.getBigDecimal("basicqty").abs());
        return relation;
    }

    /**
     * 同一单据分录与同一目标的旧关联先删除
     */
    private static void save(List<DynamicObject> relations) {
        // An empty list means no deletes run either.
        if (relations.isEmpty()) {
            return;
        }
        // One delete runs per relation, before the single batch save. srcentryid is stored as
        // text, so the filter compares strings.
        for (DynamicObject relation : relations) {
            QFilter filter = new QFilter("srcentryid", "=", relation.getString("srcentryid"));
            filter.and(new QFilter("tarentryid", "=", relation.get("tarentryid")));
            DeleteServiceHelper.delete(RELATION, filter.toArray());
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }
}
