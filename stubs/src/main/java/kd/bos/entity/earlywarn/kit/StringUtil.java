// Stand-in for the platform's early-warning string helper (the real platform is not here).
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
