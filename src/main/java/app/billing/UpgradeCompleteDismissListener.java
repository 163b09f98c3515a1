/*
 * Button handler that only closes the dialog, so any dismiss listener on it still runs; its
 * constructor argument is ignored.
 */
package app.billing;

import android.content.DialogInterface;

import com.zentevik.edgewise.UpgradeActivity;

public class UpgradeCompleteDismissListener implements DialogInterface.OnClickListener {
    public UpgradeCompleteDismissListener(UpgradeActivity upgradeActivity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
