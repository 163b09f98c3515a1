/*
 * Hands every received intent to the service's task-removed handling with true as the second
 * argument; the intent's action is never checked.
 */
package app.zaldera.sdk;

import android.content.Context;
import android.content.Intent;

import com.zaldera.speedifysdk.DaemonService;

public class DaemonIntentReceiver extends AsyncBroadcastReceiver {
    public final DaemonService service;

    public DaemonIntentReceiver(DaemonService service) {
        this.service = service;
    }

    @Override
    public void handleReceive(Context context, Intent intent) {
        this.service.handleTaskRemoved(intent, true);
    }
}
