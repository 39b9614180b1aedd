/*
 * NULL's code is the text "NULL", not a Java null, so it is compared as a string like DISRATE's
 * "A".
 */
package kd.scm.common.enums;

/**
 * 折扣方式 (discounttype)
 */
public enum DiscountTypeEnum {
    NULL("NULL"),
    DISRATE("A");

    private final String val;

    DiscountTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
