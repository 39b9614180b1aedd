/*
 * Maps confirmation states to the one-letter codes stored in cfmstatus; getVal returns the code to
 * compare against.
 */
package kd.scm.common.enums;

/**
 * 确认状态 (cfmstatus)
 */
public enum ConfirmStatusEnum {
    UNCONFIRM("A"),
    CONFIRM("B"),
    ALERT("D");

    private final String val;

    ConfirmStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
