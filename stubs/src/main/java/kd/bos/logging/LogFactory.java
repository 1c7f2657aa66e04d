/*
 * 平台替身（stand-in for the platform）：日志工厂，写到 java.util.logging。
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        final Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void error(String message, Throwable e) {
                logger.log(Level.SEVERE, message, e);
            }

            @Override
            public void error(Throwable e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        };
    }
}
