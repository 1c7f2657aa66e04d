/*
 * 平台替身（stand-in for the platform）：业务异常。
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The args are ignored here, while the platform formats them into the error code's message.
     */
    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(), cause);
    }
}
