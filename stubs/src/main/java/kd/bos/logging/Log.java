/*
 * 平台替身（stand-in for the platform）：日志接口。
 */
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(String message, Throwable e);

    void error(Throwable e);
}
