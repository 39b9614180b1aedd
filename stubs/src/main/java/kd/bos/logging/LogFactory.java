// Stand-in for the platform's logger factory; logs to java.util.logging (the real platform is not here).
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        final Logger jul = Logger.getLogger(name);
        return new Log() {
            public boolean isInfoEnabled() {
                return jul.isLoggable(Level.INFO);
            }

            public boolean isWarnEnabled() {
                return jul.isLoggable(Level.WARNING);
            }

            public void info(String msg) {
                jul.info(msg);
            }

            public void info(String msg, Object... args) {
                if (!isInfoEnabled()) {
                    return;
                }
                StringBuilder sb = new StringBuilder();
                int from = 0;
                int i = 0;
                int at;
                while (msg != null && (at = msg.indexOf("{}", from)) >= 0 && args != null && i < args.length) {
                    sb.append(msg, from, at).append(args[i++]);
                    from = at + 2;
                }
                jul.info(msg == null ? null : sb.append(msg.substring(from)).toString());
            }

            public void warn(String msg) {
                jul.warning(msg);
            }

            public void warn(Throwable e) {
                jul.log(Level.WARNING, String.valueOf(e), e);
            }

            public void error(String msg) {
                jul.severe(msg);
            }

            public void error(Throwable e) {
                jul.log(Level.SEVERE, String.valueOf(e), e);
            }
        };
    }
}
