/*
 * While its NetworkMonitor is monitoring, reclassifies the current Wi-Fi link by signal strength
 * and stores the result as the monitor's last network type. When that type changes, it reports
 * whether the Wi-Fi signal is low.
 */
package app.zaldera.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiRssiReceiver extends AsyncBroadcastReceiver {
    public final NetworkMonitor monitor;

    public WifiRssiReceiver(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void handleReceive(Context context, Intent intent) {
        // early out
        if (!NetworkMonitor.isMonitoring(this.monitor)) {
            return;
        }

        int oldType = NetworkMonitor.getLastType(this.monitor);

        // classify the current wifi signal by its rssi
        WifiManager wifi = (WifiManager) NetworkMonitor.getContext(this.monitor).getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            WifiInfo wifiInfo = null;
            try {
                wifiInfo = wifi.getConnectionInfo();
            } catch (Exception e) {
                if (NetworkMonitor.log.logger != null) {
                    NetworkMonitor.log.logger.error("Exception getting wifi connection info", e);
                }
            }

            if (wifiInfo != null) {
                int rssi = wifiInfo.getRssi();
                // An RSSI above -67 counts as WIFI, and -67 or below as MOBILE; for example -60
                // gives WIFI and -70 gives MOBILE.
                if (rssi > -67) {
                    NetworkMonitor.setLastType(this.monitor, ConnectivityManager.TYPE_WIFI);

                } else {
                    NetworkMonitor.setLastType(this.monitor, ConnectivityManager.TYPE_MOBILE);
                }
            } else {
                // No connection info, including when getConnectionInfo threw, sets -1; a null
                // WifiManager leaves the type unchanged.
                NetworkMonitor.setLastType(this.monitor, -1);
            }
        }

        // Only a change is reported. Low signal is true for any type but WIFI, so a move to MOBILE
        // or -1 reports true and a move back to WIFI reports false.
        if(oldType != NetworkMonitor.getLastType(this.monitor)) {
            // we just had a switch to/from TYPE_MOBILE so report LowSignal for wifi if needed
            NetworkMonitor.reportWifiLowSignal(this.monitor, !(NetworkMonitor.getLastType(this.monitor) == ConnectivityManager.TYPE_WIFI));
        }
    }
}
