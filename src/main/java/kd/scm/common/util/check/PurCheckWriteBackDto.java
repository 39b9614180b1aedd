/*
 * Carries one settlement write-back result: confirmed quantity, confirmed amount and a negative
 * flag, each read and written through its own getter and setter with no checks or defaults, so any
 * field never set stays null, including the Boolean flag.
 */
package kd.scm.common.util.check;

import java.math.BigDecimal;

/**
 * 采购结算回写结果
 */
public class PurCheckWriteBackDto {

    /**
     * 回写确认数量
     */
    private BigDecimal confirmQty;

    /**
     * 回写确认金额
     */
    private BigDecimal confirmAmt;

    /**
     * 是否为负向
     */
    private Boolean isNegative;

    public BigDecimal getConfirmQty() {
        return confirmQty;
    }

    public void setConfirmQty(BigDecimal confirmQty) {
        this.confirmQty = confirmQty;
    }

    public BigDecimal getConfirmAmt() {
        return confirmAmt;
    }

    public void setConfirmAmt(BigDecimal confirmAmt) {
        this.confirmAmt = confirmAmt;
    }

    public Boolean getIsNegative() {
        return isNegative;
    }

    public void setIsNegative(Boolean isNegative) {
        this.isNegative = isNegative;
    }
}
