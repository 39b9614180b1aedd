// Stand-in for the platform's base runtime exception (the real platform is not here).
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    // The cause is the given one, else the first Throwable among args.
    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause != null ? cause : firstCause(args));
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        for (int i = 0; msg != null && args != null && i < args.length; i++) {
            msg = msg.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return msg;
    }

    private static Throwable firstCause(Object... args) {
        if (args != null) {
            for (Object a : args) {
                if (a instanceof Throwable) {
                    return (Throwable) a;
                }
            }
        }
        return null;
    }
}
