/*
 * On each network broadcast, while the monitor is active, runs the reconnect check, the change
 * notification and the cellular report, in that order.
 */
package app.zaldera.sdk;

import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends AsyncBroadcastReceiver {
    public final NetworkMonitor monitor;

    public NetworkChangeReceiver(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void handleReceive(Context context, Intent intent) {
        // early out
        if (!NetworkMonitor.isMonitoring(this.monitor)) {
            return;
        }

        NetworkMonitor.checkReconnect(this.monitor, context);

        NetworkMonitor.notifyNetworkChange(this.monitor);

        NetworkMonitor.reportCellNetwork(this.monitor);
    }
}
