/*
 * Deletes a purchase order change record (pur_ordchange) matched by the order numbers sent in the
 * request. buildCondition filters pobillno by every billno in the data, and getOrderby sorts by
 * creation time, then bill number. beforeDelete cuts the loaded records down to the last one, so
 * each call deletes a single record.
 */
package kd.scm.common.eip.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.eip.args.OperationArgs;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class PurOrderChangeDeleteOperation extends BillOpration {

    protected String getOperationKey() {
        return "delete";
    }

    protected String getEntityKey() {
        return "pur_ordchange";
    }

    @Override
    protected String getSelectFields() {
        return "id,billno,cfmstatus,billstatus,pobillno";
    }

    @Override
    protected String getOrderby() {
        return "createtime,billno";
    }

    @Override
    protected Map<String, Map<String, Object>> buildCondition() {
        Map<String, Map<String, Object>> conditions = new HashMap<>();
        Map<String, Object> billNoMap = new HashMap<>(1);
        List<Object> list = JSONArray.fromObject(param.get("data"));
        Set<Object> billnoSet = new HashSet<>();
        list.forEach(object -> {
            Map<String, Object> map = JSONObject.fromObject(object);
            // Duplicate order numbers collapse in the set.
            billnoSet.add(map.get("billno"));
        });
        billNoMap.put("in", billnoSet);
        conditions.put("pobillno", billNoMap);
        return conditions;
    }

    /**
     * 删除当前数据源中数据对应的创建时间最大的一条数据
     */
    @Override
    protected void beforeDelete(OperationArgs opArgs) {
        // If loading follows getOrderby, the last object is the latest created. Only one record is
        // kept across all order numbers sent, and an empty array is left unchanged.
        DynamicObject[] srcObjs = opArgs.getDynamicObjects();
        if (srcObjs.length > 0) {
            DynamicObject[] dealObjs = new DynamicObject[1];
            dealObjs[0] = srcObjs[srcObjs.length - 1];
            opArgs.setDynamicObjects(dealObjs);
        }
    }
}
