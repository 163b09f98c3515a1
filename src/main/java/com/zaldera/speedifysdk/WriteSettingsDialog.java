/*
 * Drives the write-settings permission flow as an Activity. Each resume either handles the return
 * from the system settings screen or, on Android 6.0 and later with the permission missing, shows
 * a prompt that cannot be dismissed. The flag awaitingSettings, set through setAwaitingSettings,
 * decides which of the two happens.
 */
package com.zaldera.speedifysdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import app.zaldera.sdk.AppLogger;
import app.zaldera.sdk.AppResourceIds;
import app.zaldera.sdk.WriteSettingsClickListener;

/*
 * Asks the user for the write-settings permission and, once it has been granted,
 * starts MobileController again with the "enable" action.
 * */
public class WriteSettingsDialog extends Activity {
    public static final AppLogger log = new AppLogger(WriteSettingsDialog.class);
    /**
     * True only between sending the user to the settings screen and the next onResume, which
     * clears it.
     */
    public boolean awaitingSettings = false;

    /**
     * Static setter that returns the value it stored, so a caller can set the flag and test it in
     * one expression.
     */
    public static boolean setAwaitingSettings(WriteSettingsDialog dialog, boolean awaiting) {
        dialog.awaitingSettings = awaiting;
        return awaiting;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(log.logger != null)
            log.logger.debug("onResume.");
        if (awaitingSettings) {
            if(log.logger != null)
                log.logger.debug("Back from Settings Screen");
            // Below Android 6.0 this check is always false, so the denied branch runs and the
            // service is not started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)) {
                if(log.logger != null)
                    log.logger.debug("Permission Granted");

                final Intent intent = new Intent(this, MobileController.class);
                intent.setAction("enable");
                startService(intent);

            } else {
                if(log.logger != null)
                    log.logger.debug("Permission Denied");
            }
            // Clearing the flag before finishing means a later resume of this instance would
            // prompt again rather than repeat the result handling.
            awaitingSettings = false;
            finish(); //no matter what, we will kill ourselves.
            return;
        }

        // Runs on every other resume. The prompt only appears while permission is still missing.
        handleWriteSettingsPermission();
    }

    private void handleWriteSettingsPermission() {
        if(log.logger != null)
            log.logger.debug("handleWriteSettingsPermission");
        try {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.System.canWrite(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(AppResourceIds.ZALDERA_DLG_WRITESETTINGS_PERMISSION);
                // The prompt cannot be cancelled, so the OK button handler is the only way out of
                // the dialog.
                builder.setCancelable(false);
                builder.setPositiveButton(getString(AppResourceIds.ZALDERA_OK), new WriteSettingsClickListener(this));

                final String threadType = Looper.getMainLooper().getThread().equals(Thread.currentThread()) ? "UI" : "OTHER";

                log.logDebug("Checking UI Thread: " + threadType);
                log.logDebug("Thread Info: " + Thread.currentThread().getName());

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } catch (Exception e) {
            if(log.logger != null)
                log.logger.error("failed to show permission dialog", e);
            finish();
        }
    }
}
