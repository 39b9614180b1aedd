package kd.scm.common.enums;

/**
 * 变更类型 (chgtype) of an order-change row
 */
public enum ChangeTypeEnum {
    ADD("A"),
    CHANGE("B");

    private final String val;

    ChangeTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
