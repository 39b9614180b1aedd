// Stand-in for the platform's string helper kd.bos.dataentity.utils.StringUtils (the real platform is not here).
package kd.bos.dataentity.utils;

public class StringUtils {

    // Blank text counts as empty, as on the platform (a cleared field holds a single space).
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
