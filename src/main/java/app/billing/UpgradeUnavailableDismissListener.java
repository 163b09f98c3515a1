/*
 * Button handler that only closes the dialog it belongs to; the constructor accepts an
 * UpgradeActivity but discards it.
 */
package app.billing;

import android.content.DialogInterface;

import com.zentevik.edgewise.UpgradeActivity;

public class UpgradeUnavailableDismissListener implements DialogInterface.OnClickListener {
    public UpgradeUnavailableDismissListener(UpgradeActivity upgradeActivity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
