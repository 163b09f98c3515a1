/*
 * Handles the restore tap by asking UpgradeActivity to connect billing, ignoring taps that its
 * debouncer flags as too rapid.
 */
package app.billing;

import android.view.View;

import com.zentevik.edgewise.UpgradeActivity;

public class RestoreClickListener implements View.OnClickListener {
    public final UpgradeActivity upgradeActivity;
    public RestoreClickListener(UpgradeActivity upgradeActivity) {
        this.upgradeActivity = upgradeActivity;
    }

    @Override
    public void onClick(View v) {
        if (UpgradeActivity.getDebouncer(upgradeActivity).isRapidClick()) {
            return;
        }

        UpgradeActivity.connectBilling(upgradeActivity);
    }
}
