/*
 * Handles a newly available network for a TransportNetworkCallback. It derives a numeric handle
 * for the network, reads the interface name from ConnectivityManager link properties, and records
 * handle to name in the controller's handle map. It then sends a report_network_handle command to
 * the VpnSdk instance with the handle, interface name and transport label. NetworkLostTask later
 * looks up and removes that same map entry by recomputing the handle the same way.
 */
package app.zaldera.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;

import com.zaldera.speedifysdk.MobileController;

import org.json.JSONObject;

public class NetworkAvailableTask implements Runnable
{
    public final MobileController.TransportNetworkCallback callback;
    public final Network network;

    public NetworkAvailableTask(MobileController.TransportNetworkCallback callback, Network network)
    {
        this.callback = callback;
        this.network = network;
    }

    @Override
    public void run() {
        long handle;

        // Since Android 23 the network is an unsigned long
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23 there is no getNetworkHandle, so the handle is parsed from
            // Network.toString(). parseInt throws NumberFormatException if that text is not an
            // integer, and it is not caught here.
            handle = Integer.parseInt(network.toString());
        } else {
            handle = network.getNetworkHandle();
        }

        // The lookup goes through the controller's application context.
        ConnectivityManager cm = (ConnectivityManager) callback.controller.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            // Get the network link properties to extract the interface name
            LinkProperties links = cm.getLinkProperties(network);
            // Without link properties there is no interface name, so neither the mapping nor the
            // report happens; only an error is logged.
            if (links != null) {
                MobileController.LOG.logDebug("Network " + links.getInterfaceName() + ": " + links.toString());

                // This entry is what lets NetworkLostTask find the interface name when the network
                // is lost.
                MobileController.getHandleNames(callback.controller).put(handle, links.getInterfaceName());

                try {
                    VpnSdk sdk = VpnSdk.getInstance();

                    // With no VpnSdk instance the report is skipped, but the mapping above stays.
                    if (sdk != null) {
                        JSONObject params = new JSONObject();
                        // The handle is sent as a decimal string, e.g. 432902426637 becomes
                        // "432902426637".
                        params.put("handle", String.valueOf(handle));
                        params.put("ifname", links.getInterfaceName());
                        // Carries the callback's transport label, so the receiver knows which
                        // transport the interface belongs to.
                        params.put("type", callback.transport);
                        sdk.sendCommand("report_network_handle", params);
                    }
                } catch (Exception e) {
                    if (MobileController.LOG.logger != null) {
                        MobileController.LOG.logger.error("failed to report modile handle", e);
                    }
                }
            } else {
                MobileController.LOG.logError("Not able to get link properties for network " + handle);
            }
        } else {
            if (MobileController.LOG.logger != null) {
                MobileController.LOG.logger.error("Not able to get ConnectivityManager");
            }
        }
    }
}
