package kd.scm.common.constant;

/**
 * Ids of preset data rows (data/bd_biztype.json).
 */
public class InitDataConstant {

    /** VMI 业务类型 */
    public static final Long BUSINESSTYPE_VMI_ID = 100150L;

    /** 退VMI 业务类型 */
    public static final Long BUSINESSTYPE_REVMI_ID = 100151L;
}
