package kd.scm.common.enums;

/**
 * 计税类型 (taxtype): amounts entered tax-inclusive, tax outside or inside the price
 */
public enum TaxTypeEnum {
    TAXSEXPRICE_INTAX("A"),
    TAXSINPRICE_INTAX("B");

    private final String val;

    TaxTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
