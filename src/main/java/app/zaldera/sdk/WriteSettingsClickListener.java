/*
 * Handles the dialog button that sends the user to the system screen for granting this app the
 * write-settings permission. It builds an ACTION_MANAGE_WRITE_SETTINGS intent scoped to the app's
 * own package, marks the dialog as awaiting the result, and starts the activity. Failures are
 * logged at debug level and never thrown back to the dialog.
 */
package app.zaldera.sdk;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.zaldera.speedifysdk.WriteSettingsDialog;

import org.slf4j.Logger;

public class WriteSettingsClickListener
        implements DialogInterface.OnClickListener {

    public final WriteSettingsDialog dialog;

    public WriteSettingsClickListener(WriteSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface v, int i) {
        try {
            Logger logger = WriteSettingsDialog.log.logger;
            if (logger != null)
                logger.debug("REQUESTING WRITE_SETTINGS PERMISSION");

            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The "package:<name>" data URI opens the settings page for this app rather than a
            // list of all apps.
            intent.setData(Uri.parse("package:" + dialog.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Set before startActivity, so the flag is already true if the user returns quickly.
            // If no activity handles the intent, the flag stays true.
            WriteSettingsDialog.setAwaitingSettings(this.dialog, true);
            dialog.startActivity(intent);
        }
        catch (ActivityNotFoundException anfe) {
            WriteSettingsDialog.log.logDebug("Activity not found requesting Write Settings Permission: " + anfe.getMessage());
        }
        catch (Exception e) {
            WriteSettingsDialog.log.logDebug("Error requesting Write Settings Permission: " + e.getMessage());
        }
    }

}
