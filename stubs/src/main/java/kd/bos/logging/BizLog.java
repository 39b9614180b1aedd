// Stand-in for the platform's business log; logs to java.util.logging (the real platform is not here).
package kd.bos.logging;

import java.util.logging.Logger;

public class BizLog {

    public static void log(String msg) {
        Logger.getLogger("BizLog").info(msg);
    }
}
