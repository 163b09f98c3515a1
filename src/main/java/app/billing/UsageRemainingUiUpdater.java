package app.billing;

import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.R;

/**
 * Restores the time-remaining look that ResetUiUpdater replaces: the normal text color, the usage
 * text, a yellow upgrade button and a purple share button.
 */
public class UsageRemainingUiUpdater implements Runnable {
    public final MainActivity activity;

    public UsageRemainingUiUpdater(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity mainActivity = activity;
        mainActivity.timeLeftText.setTextColor(mainActivity.getResources().getColor(R.color.textColor));
        activity.usageDescription.setText(R.string.usage_remaining);
        MainActivity mainActivity2 = activity;
        mainActivity2.upgradeButton.setBackgroundTintList(mainActivity2.getResources().getColorStateList(R.color.yellow));
        activity.upgradeButton.setTextColor(-16777216);
        activity.findViewById(R.id.share_button).setBackgroundTintList(activity.getResources().getColorStateList(R.color.purple));
    }
}
