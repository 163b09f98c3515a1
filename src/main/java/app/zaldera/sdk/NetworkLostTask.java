/*
 * Handles a lost network. It recomputes the handle the same way NetworkAvailableTask does and
 * takes the interface name recorded for it out of the controller's handle map. If a name was
 * recorded, it sends report_network_handle with handle "0" to the VpnSdk instance.
 */
package app.zaldera.sdk;

import android.net.Network;
import android.os.Build;

import com.zaldera.speedifysdk.MobileController;

import org.json.JSONObject;

public class NetworkLostTask implements Runnable
{
    public final MobileController.TransportNetworkCallback callback;
    public final Network network;

    public NetworkLostTask(MobileController.TransportNetworkCallback callback, Network network)
    {
        this.callback = callback;
        this.network = network;
    }

    @Override
    public void run()
    {
        long handle;

        // Since Android 23 the network is an unsigned long
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Same handle derivation as for available networks; the two must match or the map
            // lookup below misses.
            handle = Integer.parseInt(network.toString());
        } else {
            handle = network.getNetworkHandle();
        }

        String ifname = MobileController.getHandleNames(callback.controller).get(handle);
        // Removed whether or not a name was found, so a repeated loss for the same handle sends
        // nothing.
        MobileController.getHandleNames(callback.controller).remove(handle);

        // No recorded name means nothing is reported, for example when link properties were
        // missing on arrival.
        if (ifname != null) {
            try {
                VpnSdk sdk = VpnSdk.getInstance();

                if (sdk != null) {
                    JSONObject params = new JSONObject();
                    // Sends the fixed handle "0" here, where the available path sends the real
                    // handle.
                    params.put("handle", "0");

                    params.put("iface", ifname);

                    params.put("type", callback.transport);
                    sdk.sendCommand("report_network_handle", params);
                }
            } catch (Exception e) {
                if (MobileController.LOG.logger != null) {
                    MobileController.LOG.logger.error("failed to send mobile lost message", e);
                }
            }
        }
    }
}
