/*
 * On any button click, dismisses the VPN permission dialog and sets
 * VPNPermissionDialog.permissionDialogShown back to false.
 */
package app.zaldera.sdk;

import android.content.DialogInterface;

import com.zaldera.speedifysdk.VPNPermissionDialog;

public final class VpnPermissionClickListener implements android.content.DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        VPNPermissionDialog.permissionDialogShown = false;
    }
}
