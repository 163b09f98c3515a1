/*
 * Runnable that acts when forceExit is set or when ExitPolicy.shouldExit approves the stored
 * intent. In that case it logs the exit and marks the VPNService to suppress its closed callback;
 * otherwise it does nothing.
 */
package app.zaldera.sdk;

import android.content.Intent;

import com.zaldera.speedifysdk.VPNService;

import org.slf4j.Logger;

public class TaskRemovedExit implements Runnable {
    public final VPNService service;
    public final boolean forceExit;
    public final Intent intent;
    public TaskRemovedExit(VPNService service, boolean forceExit, Intent intent) {
        this.service = service;
        this.forceExit = forceExit;
        this.intent = intent;
    }

    @Override
    public void run() {
        // When forceExit is true, the || short-circuits and ExitPolicy is not consulted.
        if (this.forceExit || ExitPolicy.shouldExit(this.intent)) {
            Logger logger = VPNService.log.logger;
            if (logger != null) {
                logger.debug("onTaskRemoved: exiting");
            }

            VPNService.setSuppressClosedCallback(this.service, true);
        }
    }
}
