/*
 * 平台替身（stand-in for the platform）：错误码。
 */
package kd.bos.exception;

public class ErrorCode {

    private final String message;

    /**
     * The code is dropped here, while the platform's ErrorCode keeps it and returns it from
     * getCode().
     */
    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
