// Stand-in for the platform's decimal field metadata (the real platform is not here).
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

public class DecimalField extends Field<BigDecimal> {
}
