package kd.scm.common.checkmapping;

import kd.sdk.scm.scp.extpoint.IScpHandCheckSupport;

/**
 * 手动对账模式采购协同单据对账的扩展点默认标准实现类
 *
 */
public final class ScpHandCheckSupportDefaultImpl implements IScpHandCheckSupport {
}
