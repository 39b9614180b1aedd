// Stand-in for the platform's business exception (the real platform is not here).
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(new ErrorCode("bizexception", message));
    }
}
