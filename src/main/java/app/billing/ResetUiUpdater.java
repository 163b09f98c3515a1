/*
 * Puts the main screen into a disconnected state with a zeroed red timer. It stops and hides the
 * loading spinner, reverses the connect button to its start, colours the upgrade button and timer
 * red, greys the share button and shows the upgrade group. The connections brag views appear only
 * when failoverUsed is set. The failover count is read from the preferences on each run.
 */
package app.billing;

import android.graphics.Color;
import android.view.View;

import app.zaldera.sdk.PreferencesStore;

import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.R;

public class ResetUiUpdater implements Runnable {
    public final MainActivity activity;

    public ResetUiUpdater(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.loadingSpinner.cancelAnimation();
        activity.loadingSpinner.setVisibility(View.GONE);
        activity.disconnectedText.setVisibility(View.VISIBLE);
        activity.statusText.setVisibility(View.VISIBLE);
        activity.connectButton.setVisibility(View.VISIBLE);
        activity.connectButton.setRepeatCount(0);
        activity.connectButton.setMinAndMaxProgress(0.0f, 0.1f);
        // As in DisconnectingUiUpdater, speed -1 plays the range 0.1 back down to 0.0.
        activity.connectButton.setSpeed(-1.0f);
        activity.connectButton.playAnimation();
        activity.upgradeButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.red));
        activity.upgradeButton.setTextColor(Color.WHITE);
        activity.timeLeftText.setText("00:00:00");
        activity.timeLeftText.setTextColor(activity.getResources().getColor(R.color.red));
        activity.usageDescription.setText(R.string.resets);
        activity.findViewById(R.id.share_button).setBackgroundTintList(activity.getResources().getColorStateList(R.color.grey));
        if (MainActivity.failoverUsed) {
            activity.connectionsBragBlock.setVisibility(View.VISIBLE);
            activity.connectionsBragContent.setVisibility(View.VISIBLE);
        }
        activity.upgradeGroup.setVisibility(View.VISIBLE);
        // Falls back to "0" when no failovers value is stored.
        String failoverText = PreferencesStore.getString("failovers", "0");
        activity.failoversText.setText(failoverText);
    }
}
