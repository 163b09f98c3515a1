package app.zaldera.sdk;

import android.content.Context;
import android.content.Intent;

import com.zaldera.speedifysdk.DaemonService;

/**
 * Registered for BOOT_COMPLETED and MY_PACKAGE_REPLACED. The action is stored before the service
 * starts, so DaemonStartTask reports the restart as a reboot or an update.
 */
public class BootReceiver extends AsyncBroadcastReceiver {
    @Override
    public void handleReceive(Context context, Intent intent) {
        PreferencesStore.putValue("lastServiceRestartReason", intent.getAction());
        DaemonService.startDaemon(context.getApplicationContext());
    }
}
