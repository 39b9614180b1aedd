// Stand-in for the platform's localized resource lookup (the real platform is not here).
package kd.bos.dataentity.resource;

public class ResManager {

    // Returns the given text, with {0}.. filled from args when any are given.
    public static String loadKDString(String text, String resId, String project, Object... args) {
        for (int i = 0; text != null && args != null && i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }
}
