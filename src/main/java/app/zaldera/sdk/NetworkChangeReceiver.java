package app.zaldera.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * Does nothing unless monitoring is on. Otherwise it checks for a reconnect, then notifies the
 * change, then reports the cell network, in that order.
 */
public class NetworkChangeReceiver extends AsyncBroadcastReceiver {
    public final NetworkMonitor state;

    public NetworkChangeReceiver(NetworkMonitor state) {
        this.state = state;
    }

    @Override
    public void handleReceive(Context context, Intent intent) {
        // early out
        if (!NetworkMonitor.isMonitoring(this.state)) {
            return;
        }

        NetworkMonitor.checkReconnect(this.state, context);

        NetworkMonitor.notifyNetworkChange(this.state);

        NetworkMonitor.reportCellNetwork(this.state);
    }
}
