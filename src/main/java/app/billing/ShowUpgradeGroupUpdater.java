/*
 * Hides the unlimited group on every run. Only while the status is CONNECTED does it show the
 * upgrade group, plus the connections brag views when failoverUsed is set. Views are looked up by
 * id on each run instead of through the activity's fields.
 */
package app.billing;

import android.view.View;

import app.zaldera.sdk.ConnectionState;

import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.R;
import com.zentevik.edgewise.VPN;

public class ShowUpgradeGroupUpdater implements Runnable {
    public final MainActivity activity;

    public ShowUpgradeGroupUpdater(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (VPN.status == ConnectionState.CONNECTED) {
            if (MainActivity.failoverUsed) {
                activity.findViewById(R.id.connections_brag_block).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.connections_brag_content).setVisibility(View.VISIBLE);
            }
            activity.findViewById(R.id.upgrade_group).setVisibility(View.VISIBLE);
        }
        activity.findViewById(R.id.unlimited_group).setVisibility(View.GONE);
    }
}
