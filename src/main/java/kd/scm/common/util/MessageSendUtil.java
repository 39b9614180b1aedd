/*
 * Sends a platform message about one bill. It also finds, for each reconciliation bill, the
 * delivery bill numbers linked through pur_checkrelation. send builds the message map from the
 * bill and caller-supplied extras. getAllSalOutStockBill first collects all entry ids and then
 * resolves them in one query.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;

/**
 * 单据消息
 */
public class MessageSendUtil {

    /**
     * 发送单据消息，标题与内容以单据编号开头
     */
    public static void send(DynamicObject bill, Map<String, String> extra) {
        String billNo = bill.getString("billno");
        String entityNumber = bill.getDataEntityType().getName();
        Map<String, Object> message = new HashMap<>(8);
        // A missing extra title or content leaves that text as the bill number alone.
        message.put("title", billNo + (extra.get("title") == null ? "" : extra.get("title")));
        message.put("content", billNo + (extra.get("content") == null ? "" : extra.get("content")));
        // The extra keys are camelCase (tplScene, orgScopeType, entityName) while the message keys
        // are lower case, and missing extras are sent as null.
        message.put("tplscene", extra.get("tplScene"));
        message.put("orgscopetype", extra.get("orgScopeType"));
        message.put("entitynumber", entityNumber);
        message.put("entityname", extra.get("entityName") == null ? entityNumber : extra.get("entityName"));
        message.put("bizdataid", bill.getPkValue());
        MessageServiceHelper.sendMessage(message);
    }

    /**
     * 单据id -> 对账关联的发货单号（每张单据都有键）
     */
    public static Map<String, Set<String>> getAllSalOutStockBill(List<DynamicObject> bills) {
        Map<String, Set<String>> result = new HashMap<>(bills.size());
        Set<String> entryIds = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            // Every bill gets an empty set up front, so bills without linked delivery bills still
            // appear in the result.
            result.put(bill.getString("id"), new LinkedHashSet<>());
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                entryIds.add(entry.getString("id"));
            }
        }
        // With no entries there is no query, and the map holds only empty sets.
        if (entryIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("srcentryid", "in", entryIds);
        filter.and(new QFilter("tarentitykey", "=", "scp_saloutstock"));
        // Rows are ordered by billno and collected into LinkedHashSets, so numbers come out sorted
        // and without repeats. Rows whose srcbillid is not one of the input bills are dropped.
        for (DynamicObject row : QueryServiceHelper.query("pur_checkrelation", "srcbillid,billno", filter.toArray(), "billno")) {
            Set<String> billNos = result.get(row.getString("srcbillid"));
            if (billNos != null) {
                billNos.add(row.getString("billno"));
            }
        }
        return result;
    }
}
