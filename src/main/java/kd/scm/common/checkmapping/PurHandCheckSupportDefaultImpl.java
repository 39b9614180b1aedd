package kd.scm.common.checkmapping;

import kd.sdk.scm.pur.extpoint.IPurHandCheckSupport;

/**
 * 手动对账模式采购单据对账的扩展点默认标准实现
 */
public final class PurHandCheckSupportDefaultImpl implements IPurHandCheckSupport {}
