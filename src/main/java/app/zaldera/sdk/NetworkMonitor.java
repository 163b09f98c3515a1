/*
 * Tracks network conditions and reports them to the SDK as commands sent through
 * VpnSdk.getInstance. Every sender does nothing when no SDK instance exists, and logs errors
 * instead of throwing. The static helpers expose this instance's state and actions to other code,
 * such as the two receivers built in the constructor with this instance. stopMonitoring undoes
 * receiver and phone listener registration only while the monitoring flag is set, and that flag is
 * set outside this class. checkReconnectAfterRevoke requests an automatic server connection when a
 * revoke was recorded more than ten seconds earlier and no VPN network is up.
 */
package app.zaldera.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;

public class NetworkMonitor {
    public static final AppLogger log = new AppLogger(NetworkMonitor.class);

    public Context context;
    public boolean monitoring = false;
    public BroadcastReceiver wifiReceiver;
    public BroadcastReceiver rssiReceiver;
    /**
     * Last seen network type. -1 is the "none recorded" value, restored on stop and by
     * resetLastType.
     */
    public int lastType;
    /**
     * stopMonitoring unregisters this listener from TelephonyManager and clears it only when it is
     * non-null.
     */
    public PhoneStateListener phoneListener;

    public NetworkMonitor(Context ctx)
    {
        this.wifiReceiver = new NetworkChangeReceiver(this);
        this.rssiReceiver = new WifiRssiReceiver(this);
        // The application context is kept instead of the caller's, so the monitor does not hold a
        // shorter-lived context, and registration and unregistration use the same context.
        this.context = ctx.getApplicationContext();
        this.lastType = -1;
    }

    public static void notifyNetworkChange(NetworkMonitor monitor) {
        monitor.signalNetworkChange();
    }

    public static void reportCellNetwork(NetworkMonitor monitor) {
        monitor.sendCellNetworkReport();
    }

    public static int getLastType(NetworkMonitor monitor) {
        return monitor.lastType;
    }

    public static Context getContext(NetworkMonitor monitor) {
        return monitor.context;
    }

    public void stopMonitoring() {

        // Guarded by the flag, so a second call, or a call before monitoring began, does nothing.
        if(this.monitoring) {
            Logger logger = log.logger;
            if(logger != null)
                logger.debug("Disabling wifi monitor");

            this.lastType = -1;

            try {
                this.context.unregisterReceiver(this.wifiReceiver);
                // The RSSI receiver is only touched below Android Q. Both receivers share one try,
                // so if unregistering the wifi receiver throws, this step is skipped too.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    this.context.unregisterReceiver(this.rssiReceiver);
                }
            } catch (IllegalArgumentException e) {
                // already unregistered
            }
            catch (Exception e){
                Logger errorLogger = log.logger;
                if(errorLogger != null)
                    errorLogger.error("Failed to unregisterReceiver",e);
            }

            // Kept in its own try so a telephony failure cannot stop the flag from being cleared
            // below.
            try {
                if(this.phoneListener != null) {
                    TelephonyManager telManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
                    telManager.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
                    this.phoneListener = null;
                }
            } catch(Exception e) {
                Logger errorLogger = log.logger;
                if(errorLogger != null)
                    errorLogger.error("TelephonyManager listener was not registered, unable to remove", e);
            }

            // Cleared even if either unregister step failed, so a later call here does nothing
            // more.
            this.monitoring = false;
        }
    }

    public final void resetLastType() {
        this.lastType = -1;
    }

    /**
     * Sends a bare signal with a null payload, so no details of what changed are passed along.
     */
    public final void signalNetworkChange()
    {
        try {
            VpnSdk sdk = VpnSdk.getInstance();
            if(sdk != null)
                sdk.sendCommand("signal_network_change", null);
        } catch(Exception e) {
            Logger logger = log.logger;
            if(logger != null)
                logger.error("Error signaling network change", e);
        }
    }

    public final void sendCellNetworkReport()
    {
        try {
            VpnSdk sdk = VpnSdk.getInstance();
            if (sdk != null) {
                // These defaults of an empty carrier and false are sent unchanged when no
                // TelephonyManager is available.
                String carrier = "";
                boolean enabled = false;

                TelephonyManager man = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
                if (man != null) {
                    carrier = man.getNetworkOperatorName();
                    // isDataEnabled exists only from Android O, so older versions report data as
                    // enabled whenever a TelephonyManager is present.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        enabled = man.isDataEnabled();
                    else
                        enabled = true;
                }

                // Example payload: {"network":"<operator name>","enabled":true}.
                JSONObject data = new JSONObject();
                data.put("network", carrier);
                data.put("enabled", enabled);

                sdk.sendCommand("report_cell_network", data);
            }
        } catch (Exception e) {
            Logger logger = log.logger;
            if(logger != null)
                logger.error("Exception updating cell network name", e);
        }
    }

    public final void checkReconnectAfterRevoke(Context context)
    {
        try {
            // Holds a millisecond timestamp of the revoke, since it is compared against
            // Date.getTime. A missing value maps to 0, which turns the reconnect off.
            String revoked = PreferencesStore.queryValue("vpn_revoked");
            long removedTime;
            if (revoked == null) {
                removedTime = 0L;
            } else {
                try {
                    // A non-numeric value throws NumberFormatException, which lands in the outer
                    // catch and skips the reconnect.
                    removedTime = Long.valueOf(revoked);
                } catch (ClassCastException e) {
                    removedTime = Integer.valueOf(revoked).intValue();
                }
            }
            // reconnect only if the revoke happened more than 10 seconds ago
            if (removedTime != 0 && new Date().getTime() - removedTime > 10 * 1000) {
                // Example: revoked at 1,000,000 ms and checked at 1,012,000 gives 12,000 > 10,000,
                // so the network scan runs. A check at 1,008,000 does nothing.
                ConnectivityManager connMan = ((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
                boolean tunnelUp = false;
                // Any network with the VPN transport counts as up, and no owner check is made. The
                // loop stops at the first match.
                Network[] networks = connMan.getAllNetworks();
                for (int i = 0; i < networks.length; ++i) {
                    NetworkCapabilities caps = connMan.getNetworkCapabilities(networks[i]);
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        tunnelUp = true;
                        break;
                    }
                }

                if (!tunnelUp) {
                    Logger logger = log.logger;
                    if(logger != null)
                        logger.debug("no active vpn after we were revoked, reconnecting...");
                    // The vpn_revoked value is not cleared here, so later calls still see the old
                    // revoke time and can request a connection again while no VPN is up.
                    VpnSdk sdk = VpnSdk.getInstance();
                    if(sdk != null) {
                        JSONObject data = new JSONObject();
                        // Asks for a connection with server "auto". If no SDK instance exists, the
                        // reconnect is skipped and only the debug line above was logged.
                        data.put("server", "auto");
                        sdk.sendCommand("server_auto_connect", data);
                    }
                }
            }
        } catch(Exception e) {
            Logger logger = log.logger;
            if(logger != null)
                logger.error("Error checking on reconnect after revoke", e);
        }
    }

    public static boolean isMonitoring(NetworkMonitor monitor) {
        return monitor.monitoring;
    }

    public static void checkReconnect(NetworkMonitor monitor, Context context) {
        monitor.checkReconnectAfterRevoke(context);
    }

    /**
     * Returns the value it stored, so a caller can assign and use it in one expression.
     */
    public static int setLastType(NetworkMonitor monitor, int lastType) {
        monitor.lastType = lastType;
        return lastType;
    }

    public static void reportWifiLowSignal(NetworkMonitor monitor, Boolean lowSignal) {
        monitor.signalWifiLowSignal(lowSignal);
    }

    public final void signalWifiLowSignal(Boolean lowSignal)
    {
        try {
            VpnSdk sdk = VpnSdk.getInstance();
            if(sdk != null) {
                JSONObject data = new JSONObject();
                // The flag is sent as the string "true" or "false", not a JSON boolean. A null
                // Boolean becomes the string "null".
                data.put("low_signal", String.valueOf(lowSignal));
                sdk.sendCommand("wifi_low_signal", data);
            }
        } catch(Exception e) {
            Logger logger = log.logger;
            if(logger != null)
                logger.error("Error signaling wifi low signal", e);
        }
    }
}
