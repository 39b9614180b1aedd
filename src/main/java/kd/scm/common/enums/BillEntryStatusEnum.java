package kd.scm.common.enums;

/**
 * 分录行状态 (entrystatus); "A" is an open row
 */
public enum BillEntryStatusEnum {
    CLOSED("B");

    private final String val;

    BillEntryStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
