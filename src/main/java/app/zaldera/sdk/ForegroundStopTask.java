/*
 * Runnable that stops the MobileController when forced, or when ExitPolicy.shouldExit agrees for
 * the given intent. It marks the controller as stopping, removes all its requests, then calls
 * stopSelf.
 */
package app.zaldera.sdk;

import android.content.Intent;

import com.zaldera.speedifysdk.MobileController;

public class ForegroundStopTask implements Runnable
{
    public final MobileController controller;
    public final boolean forceStop;
    public final Intent intent;

    public ForegroundStopTask(MobileController controller, boolean forceStop, Intent intent) {
        this.controller = controller;
        this.forceStop = forceStop;
        this.intent = intent;
    }

    @Override
    public void run()
    {
        // forceStop short-circuits the check, so preferences are read only when it is false.
        if (forceStop || ExitPolicy.shouldExit(this.intent))
        {
            MobileController.setStopping(controller, Boolean.TRUE);
            if (MobileController.LOG.logger != null)
                MobileController.LOG.logger.debug("Task Closed, Stopping MobileController");
            MobileController.removeAllRequestsFor(controller);
            // Runs last, after the stopping flag is set and the requests are removed.
            controller.stopSelf();
        }
    }
}
