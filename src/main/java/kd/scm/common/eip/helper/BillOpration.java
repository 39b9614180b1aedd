/*
 * Loads the bills named in a message and then deletes or saves them, as getOperationKey decides.
 * execute stores the message first, then getExecuteData builds the condition, loads with
 * getSelectFields and getOrderby, and calls throwException. After that it runs beforeDelete and
 * delete, or save. Any other operation key loads the bills but does nothing with them.
 */
package kd.scm.common.eip.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.eip.args.OperationArgs;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 按报文对已有单据执行操作（删除或保存）
 */
public abstract class BillOpration {

    // 报文，data 为单据数组
    protected Map<String, Object> param;

    protected abstract String getOperationKey();

    protected abstract String getEntityKey();

    public Map<String, Object> execute(Map<String, Object> param) {
        // Must come first, because buildCondition reads this.param.
        this.param = param;
        OperationArgs opArgs = new OperationArgs(getExecuteData());
        // An unknown key still loads the bills and returns the reply map, which is empty unless a
        // hook fills it.
        if ("delete".equals(getOperationKey())) {
            beforeDelete(opArgs);
            delete(opArgs);
        } else if ("save".equals(getOperationKey())) {
            save(opArgs);
        }
        return opArgs.getReturnData();
    }

    protected String getSelectFields() {
        return "id,billno";
    }

    // 默认按报文中的单据编号
    protected Map<String, Map<String, Object>> buildCondition() {
        // The set removes duplicate numbers that repeat in the message.
        Set<Object> billNos = new HashSet<>();
        List<Object> list = JSONArray.fromObject(param.get("data"));
        for (Object item : list) {
            billNos.add(JSONObject.fromObject(item).get("billno"));
        }
        // Builds {"billno": {"in": numbers}} in the form ORMUtil.map2QFilter reads.
        Map<String, Object> in = new HashMap<>(1);
        in.put("in", billNos);
        Map<String, Map<String, Object>> condition = new HashMap<>(1);
        condition.put("billno", in);
        return condition;
    }

    protected String getOrderby() {
        return null;
    }

    protected DynamicObject[] getExecuteData() {
        DynamicObject[] objs = ORMUtil.load(getEntityKey(), getSelectFields(), buildCondition(), getOrderby());
        throwException(objs);
        return objs;
    }

    // 单据校验，默认不校验（可无单据）
    protected void throwException(DynamicObject[] objs) {
    }

    protected void beforeDelete(OperationArgs opArgs) {
    }

    protected void delete(OperationArgs opArgs) {
        DynamicObject[] objs = opArgs.getDynamicObjects();
        // With no bills loaded, no delete call is made.
        if (objs.length == 0) {
            return;
        }
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = objs[i].getPkValue();
        }
        // Deletes by primary key, so only the bills loaded for this call are removed.
        DeleteServiceHelper.delete(getEntityKey(), new QFilter[] { new QFilter("id", "in", pks) });
    }

    protected void save(OperationArgs opArgs) {
        // Saving is skipped when nothing was loaded.
        if (opArgs.getDynamicObjects().length > 0) {
            SaveServiceHelper.save(opArgs.getDynamicObjects());
        }
    }
}
