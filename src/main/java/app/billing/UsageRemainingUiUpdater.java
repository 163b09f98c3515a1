/*
 * Restores the usage panel's normal look: the timer in the default text colour, the
 * usage-remaining description, a yellow upgrade button with black text and a purple share button.
 * These are the same views that ResetUiUpdater colours red and grey, so this run undoes that
 * styling.
 */
package app.billing;

import android.graphics.Color;

import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.R;

public class UsageRemainingUiUpdater implements Runnable {
    public final MainActivity activity;

    public UsageRemainingUiUpdater(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.timeLeftText.setTextColor(activity.getResources().getColor(R.color.textColor));
        activity.usageDescription.setText(R.string.usage_remaining);
        activity.upgradeButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.yellow));
        activity.upgradeButton.setTextColor(Color.BLACK);
        activity.findViewById(R.id.share_button).setBackgroundTintList(activity.getResources().getColorStateList(R.color.purple));
    }
}
