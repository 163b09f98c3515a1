/*
 * Starts the yearly purchase on a tap by passing the key "yearly" to UpgradeActivity, ignoring
 * taps that its debouncer flags as rapid.
 */
package app.billing;

import android.view.View;

import com.zentevik.edgewise.UpgradeActivity;

public class YearlyClickListener implements View.OnClickListener {
    public final UpgradeActivity upgradeActivity;
    public YearlyClickListener(UpgradeActivity upgradeActivity) {
        this.upgradeActivity = upgradeActivity;
    }

    @Override
    public void onClick(View v) {
        if (UpgradeActivity.getDebouncer(upgradeActivity).isRapidClick()) {
            return;
        }
        UpgradeActivity.purchaseProduct(upgradeActivity, "yearly");
    }
}
