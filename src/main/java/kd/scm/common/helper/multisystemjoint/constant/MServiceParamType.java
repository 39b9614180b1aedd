package kd.scm.common.helper.multisystemjoint.constant;

/**
 * How a request's parameter map is handed to the outside service: GATHERMAP passes the whole map as one argument.
 */
public enum MServiceParamType {
    GATHERMAP
}
