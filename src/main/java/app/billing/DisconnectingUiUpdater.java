/*
 * Puts the main screen into its disconnecting state. It refreshes the layout unless the activity
 * is over its limit, shows the disconnecting status in grey, and plays the connect button
 * animation backwards from progress 0.1. Clearing backgroundFadedIn lets the next
 * ConnectedStateUpdater run fade the background in again.
 */
package app.billing;

import android.graphics.Color;
import android.view.View;

import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.R;

public class DisconnectingUiUpdater implements Runnable {
    public final MainActivity activity;

    public DisconnectingUiUpdater(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!MainActivity.isOverlimitStatic(activity)) {
            MainActivity.callRefreshLayout(activity);
        }
        activity.connectingText.setVisibility(View.VISIBLE);
        activity.connectButton.setVisibility(View.VISIBLE);
        activity.statusText.setVisibility(View.VISIBLE);
        activity.statusText.setText(R.string.status_disconnecting);
        activity.statusText.setTextColor(Color.parseColor("#CCCCCC"));
        activity.background.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
        // Starting at 0.1 with the range 0.0–0.1 and speed -1 plays that segment in reverse down
        // to 0.0, after which a DisconnectingAnimationListener is attached.
        activity.connectButton.setProgress(0.1f);
        activity.connectButton.setRepeatCount(0);
        activity.connectButton.setMinAndMaxProgress(0.0f, 0.1f);
        activity.connectButton.setSpeed(-1.0f);
        activity.connectButton.playAnimation();
        activity.connectButton.addAnimatorListener(new DisconnectingAnimationListener(this));
        MainActivity.backgroundFadedIn = false;
    }
}
