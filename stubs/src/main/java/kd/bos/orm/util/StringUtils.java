// Stand-in for the platform's string helper kd.bos.orm.util.StringUtils (the real platform is not here).
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
