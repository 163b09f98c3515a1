/*
 * Sends the user to the main screen whenever the dialog it is attached to is dismissed, whether by
 * a button, back press or code.
 */
package app.billing;

import android.content.DialogInterface;

import com.zentevik.edgewise.UpgradeActivity;

public class UpgradeDismissHandler implements DialogInterface.OnDismissListener {
    public final UpgradeActivity upgradeActivity;

    public UpgradeDismissHandler(UpgradeActivity upgradeActivity) {
        this.upgradeActivity = upgradeActivity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        UpgradeActivity.goToMain(upgradeActivity);
    }
}
