/*
 * Base for joint requests; it carries only the way the parameter map is handed over. executeHandle
 * casts every request to the standard subclass, so no other subclass can be dispatched there.
 */
package kd.scm.common.helper.multisystemjoint.param;

import java.io.Serializable;

import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;

/**
 * 多系统对接请求参数
 */
public abstract class ScMultiParamArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private MServiceParamType paramType;

    public MServiceParamType getParamType() {
        return paramType;
    }

    public void setParamType(MServiceParamType paramType) {
        this.paramType = paramType;
    }
}
