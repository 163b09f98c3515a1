/*
 * Applies local broadcasts to a DaemonService. A foreground-notification update copies any server
 * name, state code and kill-switch flag from the extras onto the service, then redraws the
 * notification. A disconnect-event update flushes the queued disconnect events.
 */
package app.zaldera.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zaldera.speedifysdk.DaemonService;

public class DaemonBroadcastReceiver extends AsyncBroadcastReceiver {
    public final DaemonService service;

    public DaemonBroadcastReceiver(DaemonService service) {
        this.service = service;
    }

    @Override
    public void handleReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (action.equals(this.service.getString(AppResourceIds.BROADCAST_UPDATE_FOREGOUND_NOTIFICATION))) {
            Bundle b = intent.getExtras();
            if (b != null) {
                // Each extra is optional; only keys present in the bundle change the service, so a
                // partial update leaves the other values as they were.
                if (b.containsKey("server_name")) {
                    DaemonService.setStatusMessage(this.service, DaemonService.stripCommentFor(this.service, b.getString("server_name")));
                }

                if (b.containsKey("state")) {
                    int stateCode = b.getInt("state");
                    DaemonService.setConnectionState(this.service, ConnectionState.fromCode(stateCode));
                }

                if (b.containsKey("killswitch")) {
                    DaemonService.setKillswitch(this.service, b.getBoolean("killswitch"));
                }
            }

            // Runs even when the extras are null, so the notification is redrawn from the
            // service's current values.
            DaemonService.updateForegroundNotificationFor(this.service);
        } else if (action.equals("disconnect-event-update")) {
            DisconnectEventQueue.reportQueuedDisconnectEvents();
        }
    }
}
