package kd.scm.common.enums;

/**
 * 核对状态 (checkstatus), the same codes HandCheckUtil writes
 */
public enum CheckStatusEnum {
    NODIFFERENCE("1"),
    DIFFERENCE("2");

    private final String val;

    CheckStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
