/*
 * Broadcast handler for ScreenStateMonitor: it maps screen off and screen on actions onto the
 * monitor's screenOn flag, then pushes the value to the SDK.
 */
package app.zaldera.sdk;

import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;

public class ScreenStateReceiver extends AsyncBroadcastReceiver {
    public final ScreenStateMonitor monitor;
    public ScreenStateReceiver(ScreenStateMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void handleReceive(Context context, Intent intent) {
        // Once stop has cleared monitoring, late broadcasts neither change the flag nor send
        // anything.
        if (!this.monitor.monitoring) {
            return;
        }

        final String action = intent.getAction();
        if (action != null) {
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                this.monitor.screenOn = false;
                Logger logger = ScreenStateMonitor.LOG.logger;
                if (logger != null) logger.debug("Got ACTION_SCREEN_OFF");
            }
            else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                this.monitor.screenOn = true;
                Logger logger = ScreenStateMonitor.LOG.logger;
                if (logger != null) logger.debug("Got ACTION_SCREEN_ON");
            }
        }
        // Runs for every accepted broadcast, including a null or unrelated action, in which case
        // the unchanged flag is sent again.
        this.monitor.sendScreenState();
    }
}
