/*
 * Shuts the service down when its task is removed, provided force is set or ExitPolicy.shouldExit
 * allows it for the intent. The steps run in a fixed order. First it drops the connect receiver,
 * marks the stored service state not dirty, stops the wifi and screen monitors, sets LOGGED_OUT
 * and refreshes the notification. Then it lets the SDK callback react, hides the notification,
 * destroys the SDK, broadcasts the close-tunnel intent and stops the service. Each SDK step has
 * its own try, so one failing call does not prevent the rest.
 */
package app.zaldera.sdk;

import android.app.Service;
import android.content.Intent;

import com.zaldera.speedifysdk.DaemonService;

import org.slf4j.Logger;

public class TaskRemovedHandler implements Runnable {
    public final DaemonService daemon;
    public final boolean force;
    public final Intent intent;
    public final Service service;
    public TaskRemovedHandler(DaemonService daemonService, boolean force, Intent intent, Service service) {
        this.daemon = daemonService;
        this.force = force;
        this.intent = intent;
        this.service = service;
    }

    @Override
    public void run() {
        // When neither condition holds, nothing happens and the service keeps running.
        if (this.force || ExitPolicy.shouldExit(this.intent)) {
            Logger logger = DaemonService.LOG.logger;
            if(logger != null)
                logger.debug("onTaskRemoved");
            try {
                // The receiver field is cleared after unregistering, so a second run skips this
                // step.
                if (DaemonService.getConnectReceiver(this.daemon) != null) {
                    LocalBroadcasts.unregister(DaemonService.getConnectReceiver(this.daemon));
                    DaemonService.setConnectReceiver(this.daemon, null);
                }
            } catch (Exception e) {
                Logger errorLogger = DaemonService.LOG.logger;
                if(errorLogger != null)
                    errorLogger.error("Error unregistering receiver", e);
            }

            PreferencesStore.putValue("serviceStateDirty", Boolean.FALSE);

            DaemonService.getWifiMonitor(this.daemon).stopMonitoring();
            DaemonService.getScreenStateMonitor(this.daemon).stop();
            // The state is set before the notification update so the refreshed notification shows
            // LOGGED_OUT.
            DaemonService.setConnectionState(this.daemon, ConnectionState.LOGGED_OUT);
            DaemonService.updateForegroundNotificationFor(this.daemon);
            // Fetched once, and each of the three steps below checks it for null separately. The
            // callback is cast to ServiceCallbacks, so a callback of another type throws
            // ClassCastException, which is caught and logged.
            VpnSdk sdk = VpnSdk.getInstance();
            try {
                if (sdk != null)
                    ((ServiceCallbacks) sdk.callback).onServiceRemoved();
            } catch (Exception e) {
                Logger errorLogger = DaemonService.LOG.logger;
                if(errorLogger != null)
                    errorLogger.error("failed in OnServiceRemoved", e);

            }
            try {
                if (sdk != null)
                    ((ServiceCallbacks) sdk.callback).hideForegroundNotification(this.service);
            } catch(Exception e) {
                Logger errorLogger = DaemonService.LOG.logger;
                if(errorLogger != null)
                    errorLogger.error("failed in HideForegroundNotification", e);
            }
            // Destroy comes after both callback calls, which use sdk.callback from this same
            // instance.
            try {
                if(sdk != null)
                    sdk.destroy();
            } catch(Exception e) {
                Logger errorLogger = DaemonService.LOG.logger;
                if(errorLogger != null)
                    errorLogger.error("failed in destroyInternal", e);
            }
            // Delivery is queued on the shared executor, so stopSelf below may run before any
            // receiver handles this intent.
            Intent closeTunnelIntent = new Intent(this.daemon.getString(AppResourceIds.BROADCAST_CLOSE_TUNNEL));
            LocalBroadcasts.deliverLocalBroadcast(this.service, closeTunnelIntent);
            this.daemon.stopSelf();
        }
    }
}
