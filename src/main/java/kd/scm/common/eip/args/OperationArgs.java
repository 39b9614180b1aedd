/*
 * Carries one operation's loaded bills, its extra parameters and its reply map between the steps
 * of a bill operation. param is created empty and never replaced, so getParam does not return
 * null; returnData starts empty but can be swapped out through setReturnData.
 */
package kd.scm.common.eip.args;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报文操作参数：操作的单据、附加参数、返回数据
 */
public class OperationArgs {

    private DynamicObject[] dynamicObjects;

    private Map<String, Object> param = new HashMap<>();

    private Map<String, Object> returnData = new HashMap<>();

    public OperationArgs(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    /**
     * Merges into the existing map, so a later call overwrites equal keys; a null map throws a
     * NullPointerException from putAll.
     */
    public void addParam(Map<String, Object> param) {
        this.param.putAll(param);
    }

    /**
     * Returns the live map, so changes made by a caller are seen by later steps.
     */
    public Map<String, Object> getParam() {
        return param;
    }

    public Map<String, Object> getReturnData() {
        return returnData;
    }

    public void setReturnData(Map<String, Object> returnData) {
        this.returnData = returnData;
    }
}
