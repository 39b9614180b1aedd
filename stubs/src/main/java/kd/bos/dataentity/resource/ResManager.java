// Stand-in for the platform's localized resource lookup (the real platform is not here).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    // Returns the given text, with {0}.. filled from args when any are given.
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }
}
