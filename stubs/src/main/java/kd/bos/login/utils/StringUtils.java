// Stand-in for the platform's string helper kd.bos.login.utils.StringUtils (the real platform is not here).
package kd.bos.login.utils;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
