/*
 * Sets VPNPermissionDialog.permissionDialogShown to false whenever the dialog is dismissed,
 * however it closes.
 */
package app.zaldera.sdk;

import android.content.DialogInterface;

import com.zaldera.speedifysdk.VPNPermissionDialog;

public final class VpnPermissionDismissListener implements android.content.DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface it) {
        VPNPermissionDialog.permissionDialogShown = false;
    }
}
