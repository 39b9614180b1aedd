// Stand-in for the platform's logger interface (the real platform is not here).
package kd.bos.logging;

public interface Log {

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    void info(String msg);

    // {} placeholders are filled from args in order.
    void info(String msg, Object... args);

    void warn(String msg);

    void warn(Throwable e);

    void error(String msg);

    void error(Throwable e);
}
