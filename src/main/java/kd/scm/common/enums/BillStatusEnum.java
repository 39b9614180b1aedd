/*
 * Maps bill status names to the one-letter codes stored in billstatus; getVal returns the code.
 */
package kd.scm.common.enums;

/**
 * 单据状态 (billstatus)
 */
public enum BillStatusEnum {
    SUBMIT("B"),
    AUDIT("C"),
    CLOSED("D");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
