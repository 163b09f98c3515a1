/*
 * Starts the monthly purchase on a tap by passing the key "monthly" to UpgradeActivity, and
 * ignores taps the debouncer flags as rapid, so a double tap does not start it twice.
 */
package app.billing;

import android.view.View;

import com.zentevik.edgewise.UpgradeActivity;

public class MonthlyClickListener implements View.OnClickListener {
    public final UpgradeActivity upgradeActivity;
    public MonthlyClickListener(UpgradeActivity upgradeActivity) {
        this.upgradeActivity = upgradeActivity;
    }

    @Override
    public void onClick(View v) {
        if (UpgradeActivity.getDebouncer(upgradeActivity).isRapidClick()) {
            return;
        }
        UpgradeActivity.purchaseProduct(upgradeActivity, "monthly");
    }
}
