/*
 * Switches the main screen to its unlimited-group layout. It shows the subscription status,
 * cancels any running countdown timer and hides the upgrade group. It then shows the unlimited
 * group, plus the connections brag views when failoverUsed is set, and sets the brag views' bottom
 * margin from a dimension resource.
 */
package app.billing;

import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;

import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.R;

public class UnlimitedLayoutUpdater implements Runnable {
    public final MainActivity activity;

    public UnlimitedLayoutUpdater(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The params are fetched up front and cast to MarginLayoutParams, so the views' parents
        // must supply margin-aware params or a ClassCastException is thrown here.
        ViewGroup.MarginLayoutParams connectionsBragBlockParams = (ViewGroup.MarginLayoutParams) activity.findViewById(R.id.connections_brag_block).getLayoutParams();
        ViewGroup.MarginLayoutParams connectionsBragContentParams = (ViewGroup.MarginLayoutParams) activity.findViewById(R.id.connections_brag_content).getLayoutParams();
        // getDimension already gives pixels; the value is truncated to int.
        int px = (int) activity.getResources().getDimension(R.dimen.connections_brag_margin);
        MainActivity.callShowSubscriptionStatus(activity);
        CountDownTimer countDownTimer = activity.countdownTimer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        activity.findViewById(R.id.upgrade_group).setVisibility(View.GONE);
        if (MainActivity.failoverUsed) {
            activity.findViewById(R.id.connections_brag_block).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.connections_brag_content).setVisibility(View.VISIBLE);
        }
        activity.findViewById(R.id.unlimited_group).setVisibility(View.VISIBLE);
        // Only the bottom margin takes the dimension value; the left, top and right margins are
        // set to 0.
        connectionsBragBlockParams.setMargins(0, 0, 0, px);
        connectionsBragContentParams.setMargins(0, 0, 0, px);
    }
}
