/*
 * Wraps an SLF4J logger that is created later on the shared background executor: the constructor
 * queues a LoggerInitializer to set the logger field, and each log method drops its message while
 * that field is still null.
 */
package app.zaldera.sdk;

import org.slf4j.Logger;

public class AppLogger {
    public Logger logger;
    public Class owner;

    public AppLogger(Class owner) {
        this.owner = owner;

        LoggerInitializer initializer = new LoggerInitializer(this);
        ExecutorHolder.executor.execute(initializer);
    }

    public void logDebug(String data) {
        if (logger != null)
            logger.debug(data);
    }

    public void logError(String data) {
        if (logger != null)
            logger.error(data);
    }

    public void logException(String msg, Throwable error) {
        if (logger != null)
            logger.error(msg, error);
    }
}
