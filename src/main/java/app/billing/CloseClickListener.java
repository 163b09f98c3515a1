/*
 * Closes the upgrade screen when its close control is tapped, with a leftward slide as the exit
 * transition.
 */
package app.billing;

import android.view.View;

import com.zentevik.edgewise.R;
import com.zentevik.edgewise.UpgradeActivity;

public class CloseClickListener implements View.OnClickListener {
    public final UpgradeActivity upgradeActivity;

    public CloseClickListener(UpgradeActivity upgradeActivity) {
        this.upgradeActivity = upgradeActivity;
    }

    @Override
    public void onClick(View v) {
        upgradeActivity.finish();
        // Called right after finish() so these animations replace the default exit transition of
        // the finishing activity.
        upgradeActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
}
