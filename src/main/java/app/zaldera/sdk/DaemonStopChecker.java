/*
 * Polls whether the native daemon has stopped and kills the app's own process once it has,
 * retrying every 500 ms on the DaemonService handler. The attempt count lives on the DaemonService
 * instance, so it persists across reposts of this runnable. The process is also killed once the
 * count passes 20.
 */
package app.zaldera.sdk;

import com.zaldera.speedifysdk.DaemonService;
import com.zaldera.speedifysdk.NativeCalls;

import org.slf4j.Logger;

public class DaemonStopChecker implements Runnable {
    public final DaemonService daemon;

    public DaemonStopChecker(DaemonService daemonService) {
        this.daemon = daemonService;
    }

    @Override
    public void run() {
        this.daemon.stopCheckCount++;  // increment the number of times we've checked

        Logger logger = DaemonService.LOG.logger;
        if(logger != null)
            logger.debug("end runner processing");

        if (NativeCalls.daemonStopped()) {
            logger = DaemonService.LOG.logger;
            if(logger != null)
                logger.debug("Daemon exited");
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (this.daemon.stopCheckCount > 20) {
            DaemonService.LOG.logDebug("Daemon still not stopped after " + this.daemon.stopCheckCount + " checks, likely hung, killing process");
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            logger = DaemonService.LOG.logger;
            if(logger != null)
                logger.debug("deferring");
            // Reposts this same instance, so the shared counter keeps climbing across checks.
            DaemonService.getHandler(this.daemon).postDelayed(this, 500);  // check after 500 ms
        }
    }
}
