/*
 * Maintains delivery bills: their confirm status, the received or instocked quantity written back
 * per order entry, and their source entry ids. The quantity write-back reads its sums from a
 * CheckWriteDataEntity and records the chosen delivery rows back into that same object. It then
 * applies the sums to the loaded bills before one save.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.check.CheckWriteDataEntity;

/**
 * 发货单（销售出库）相关：确认状态、收货/入库数量、源单分录id
 */
public class SaloutUtil {

    /**
     * 已有收货或入库数量的发货单置为已确认
     */
    public static void updateCfmStatusByPks(Object[] pks, String entityKey) {
        // Shares the order confirm logic, so the entity needs cfmstatus and the two summed base
        // quantity fields on materialentry.
        OrderUtil.updateCfmStatusByQty(pks, entityKey);
    }

    /**
     * 把按订单分录汇总的收货/入库数量写到目标发货单（tarEntityKey）关联该订单分录的第一行：audit 加，其余减（不小于0）
     */
    public static void updateReciptQtyOrInstockQty(CheckWriteDataEntity writeData, String field, String operation) {
        Map<String, Map<String, BigDecimal>> dataMap = writeData.getWriteDataMap();
        // With nothing to write or no target entity, the method ends before any load.
        if (dataMap.isEmpty() || writeData.getTarEntityKey() == null) {
            return;
        }
        // Bills are loaded in billno order, which decides which row counts as first.
        DynamicObject[] bills = BusinessDataServiceHelper.load(writeData.getTarEntityKey(),
                "id,billno,materialentry.poentryid,materialentry." + field,
                new QFilter[] { new QFilter("materialentry.poentryid", "in", dataMap.keySet()) }, "billno");
        Set<String> done = new HashSet<>(dataMap.size());
        Map<String, DynamicObject> entryMap = new HashMap<>(dataMap.size());
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                String poEntryId = entry.getString("poentryid");
                // done.add fails for a poentryid already seen, so only the first matching row in
                // billno order is used. If two delivery rows point to one order entry, the second
                // is left unchanged.
                if (!dataMap.containsKey(poEntryId) || !done.add(poEntryId)) {
                    continue;
                }
                String entryId = entry.getString("id");
                writeData.setSaloutBillInfoList(bill.getString("billno"), bill.getString("id"), entryId);
                // Every quantity in the inner map is handed to the write data object for this row,
                // and the value applied below is what getSaloutWriteBackMapOneVal returns for it.
                for (BigDecimal qty : dataMap.get(poEntryId).values()) {
                    writeData.setSaloutWriteBackMapOne(entryId, qty);
                }
                entryMap.put(entryId, entry);
            }
        }
        if (entryMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, DynamicObject> item : entryMap.entrySet()) {
            BigDecimal qty = writeData.getSaloutWriteBackMapOneVal(item.getKey());
            if (qty == null) {
                continue;
            }
            BigDecimal value = item.getValue().getBigDecimal(field);
            // Audit adds the quantity, and any other operation subtracts it and clamps at zero, as
            // in the order write-back.
            value = "audit".equals(operation) ? value.add(qty) : value.subtract(qty).max(BigDecimal.ZERO);
            item.getValue().set(field, value);
        }
        // Every loaded bill is saved, including ones with no updated row.
        SaveServiceHelper.save(bills);
    }

    /**
     * 按发货单分录id回填其源单分录id（收货方分录id）
     */
    public static void updateSrcEntryIdBySaloutEntryId(List<Long> saloutEntryIds, Map<String, String> entryIdSrcEntryIdMap) {
        // A null or empty id list ends early without a load.
        if (saloutEntryIds == null || saloutEntryIds.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("scp_saloutstock", "id,materialentry.srcentryid",
                new QFilter[] { new QFilter("materialentry.id", "in", saloutEntryIds) });
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                // Rows whose id is not in the map, including other rows of the same loaded bill,
                // keep their srcentryid.
                String srcEntryId = entryIdSrcEntryIdMap.get(entry.getString("id"));
                if (srcEntryId != null) {
                    entry.set("srcentryid", srcEntryId);
                }
            }
        }
        SaveServiceHelper.save(bills);
    }
}
