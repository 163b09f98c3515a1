/*
 * Tracks whether the screen is on and reports it to the SDK as a signal_screen_state command with
 * {"enabled": screenOn}. ScreenStateReceiver updates screenOn and calls sendScreenState only while
 * monitoring is true. stop unregisters the receiver and clears that flag, so later broadcasts are
 * ignored.
 */
package app.zaldera.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;

import org.json.JSONObject;
import org.slf4j.Logger;

public class ScreenStateMonitor {
    public static final AppLogger LOG = new AppLogger(ScreenStateMonitor.class);
    public Context context;
    /**
     * Stays false until the first screen broadcast arrives.
     */
    public boolean screenOn = false;
    public boolean monitoring = false;

    public BroadcastReceiver receiver = new ScreenStateReceiver(this);

    public ScreenStateMonitor(Context context) {
        // Keeps the application context, because a receiver must be unregistered from the same
        // context it was registered on.
        this.context = context.getApplicationContext();
    }

    public final void sendScreenState() {
        try {
            VpnSdk sdk = VpnSdk.getInstance();
            if (sdk != null) {
                JSONObject command = new JSONObject();
                command.put("enabled", this.screenOn);
                sdk.sendCommand("signal_screen_state", command);
            }
        } catch (Exception e) {
            Logger logger = LOG.logger;
            if (logger != null) logger.error("Error signaling screen state change", e);
        }
    }

    public void stop() {
        if (this.monitoring) {
            Logger logger = LOG.logger;
            if (logger != null) logger.debug("Disabling screen state monitor");
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. That case is ignored, and monitoring is still cleared afterwards.
                this.context.unregisterReceiver(this.receiver);
            } catch (IllegalArgumentException e) {
                // fine, just not registered
            } catch (Exception e) {
                Logger errorLogger = LOG.logger;
                if (errorLogger != null) errorLogger.error("Failed to unregisterReceiver", e);
            }
            this.monitoring = false;
        }
    }
}
