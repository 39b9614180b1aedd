// Stand-in for the platform's string helper kd.bos.util.StringUtils (the real platform is not here).
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
