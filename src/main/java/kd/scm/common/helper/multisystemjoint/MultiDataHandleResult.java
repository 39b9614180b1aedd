/*
 * Pairs a service reply with the request that produced it, both held in final fields. The message
 * is null when the service itself returned null.
 */
package kd.scm.common.helper.multisystemjoint;

import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

/**
 * 多系统对接执行结果：外部系统的回复（JSON文本）与发出的请求
 */
public class MultiDataHandleResult {

    private final String message;

    private final ScMultiParamArgs reqParams;

    public MultiDataHandleResult(String message, ScMultiParamArgs reqParams) {
        this.message = message;
        this.reqParams = reqParams;
    }

    public String getMessage() {
        return message;
    }

    public ScMultiParamArgs getReqParams() {
        return reqParams;
    }
}
