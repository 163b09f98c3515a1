/*
 * Registers a ConnectivityManager network request for one transport type that needs the internet
 * capability. It hands a new TransportNetworkCallback built with the label to requestNetwork and
 * saves it in the controller's callbacks map, keyed by transport type. disableTransportFor is
 * called for the type first. If the request throws SecurityException on API 23 or later, it opens
 * WriteSettingsDialog once and sets the controller's destroyed flag, which prevents later attempts
 * from opening it again.
 */
package app.zaldera.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.zaldera.speedifysdk.MobileController;
import com.zaldera.speedifysdk.WriteSettingsDialog;

public class TransportCallbackTask implements Runnable {
    public final int transportType;
    public final MobileController controller;
    public final String label;

    public TransportCallbackTask(MobileController controller, int transportType, String label) {
        this.controller = controller;
        this.transportType = transportType;
        this.label = label;
    }

    @Override
    public void run() {
        ConnectivityManager cm = (ConnectivityManager) controller.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a ConnectivityManager nothing is disabled or registered; only an error is
        // logged.
        if (cm == null) {
            MobileController.LOG.logError("ConnectivityManager is null, cannot register callback for transport type " + transportType);
        } else {

            // Runs before the new request is built, so it applies to whatever is registered for
            // this type from earlier.
            MobileController.disableTransportFor(controller, transportType);

            MobileController.LOG.logDebug("Requesting callback for transport type " + transportType);

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(transportType);
            // Limits matches to networks of this transport that offer internet access.
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            NetworkRequest request = builder.build();
            // Inner-class instance bound to this controller.
            MobileController.TransportNetworkCallback callback = controller.new TransportNetworkCallback(label);

            try {
                cm.requestNetwork(request, callback);
                // Stored only after requestNetwork returns, so a failed request leaves no map
                // entry.
                MobileController.getCallbacks(controller).put(transportType, callback);
            } catch (SecurityException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The destroyed flag gates the dialog. Once it is set at the end of this
                    // branch, later SecurityExceptions do nothing.
                    if (!MobileController.getDestroyed(controller)) {
                        if (MobileController.LOG.logger != null) {
                            MobileController.LOG.logger.debug("Cannot write settings. Requesting Permission");
                        }

                        Intent settingsActivity = new Intent(controller, WriteSettingsDialog.class);
                        // NEW_TASK is needed because the activity is started from the controller
                        // rather than from an Activity.
                        settingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        controller.startActivity(settingsActivity);
                        MobileController.setDestroyed(controller, Boolean.TRUE);
                    }
                } else {
                    // Below API 23 the exception is only logged.
                    if (MobileController.LOG.logger != null) {
                        MobileController.LOG.logger.error("Nice try Batman, but the Joker wins this one!", e);
                    }
                }
            } catch (Exception e) {
                // Any other failure is logged, and no callback is stored.
                if (MobileController.LOG.logger != null) {
                    MobileController.LOG.logger.error("Unknown Exception", e);
                }
            }
        }
    }
}
