/*
 * Runnable that creates the SLF4J logger for an AppLogger's owner class and stores it in that
 * wrapper, which turns on its log methods.
 */
package app.zaldera.sdk;

import org.slf4j.LoggerFactory;

public class LoggerInitializer implements Runnable {

    public final AppLogger wrapper;

    public LoggerInitializer(AppLogger wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        wrapper.logger = LoggerFactory.getLogger(this.wrapper.owner);
    }
}
