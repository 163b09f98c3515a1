/*
 * Persists disconnect events in preferences as a JSON array and later forwards the whole batch to
 * the SDK. queueDisconnectEvent appends an object holding the exit reason and the last session
 * UUID, then broadcasts "disconnect-event-update". reportQueuedDisconnectEvents sends the array
 * with a "report_external_disconnect_events" command and resets it to empty. Both hold queueLock
 * around the read-modify-write of the stored string.
 */
package app.zaldera.sdk;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class DisconnectEventQueue {
    public static final AppLogger log = new AppLogger(DisconnectEventQueue.class);
    public static final Object queueLock = new Object();

    public static void queueDisconnectEvent(Context context, ExitReason reason) {
        try {
            JSONObject discEvent = new JSONObject();
            discEvent.put("disconnectReason", reason.toString());
            discEvent.put("sessionUUID", PreferencesStore.getString("lastSessionUUID", ""));
            // Without the lock, a report that cleared the queue between this read and write would
            // be undone, and the old events would be sent again.
            synchronized (queueLock) {
                String pref = PreferencesStore.getString("disconnectEventQueue", "[]");
                JSONArray queue = new JSONArray(pref);
                queue.put(discEvent);
                PreferencesStore.putValue("disconnectEventQueue", queue.toString());
            }

            // The broadcast is sent outside the lock, and delivery happens later on the shared
            // executor through LocalBroadcasts.
            Intent i = new Intent("disconnect-event-update");
            LocalBroadcasts.deliverLocalBroadcast(context.getApplicationContext(), i);
        }
        catch(JSONException e) {
            Logger logger = log.logger;
            if(logger != null)
                logger.error("failed creating disconnect event", e);
        }
    }

    public static void reportQueuedDisconnectEvents() {
        try {
            synchronized (queueLock) {
                VpnSdk sdk = VpnSdk.getInstance();

                if (sdk != null) {
                    String queueJson = PreferencesStore.getString("disconnectEventQueue", "[]");
                    JSONArray arr = new JSONArray(queueJson);
                    sdk.sendCommand("report_external_disconnect_events", arr);
                    // Cleared only after sendCommand returns without throwing. If it throws, the
                    // catch skips this line and the events stay for the next report. With no SDK
                    // instance, nothing is sent or cleared.
                    PreferencesStore.putValue("disconnectEventQueue", "[]");
                }
            }
        } catch(Exception e) {
            Logger logger = log.logger;
            if(logger != null)
                logger.error("error sending queued disconnect events", e);
        }
    }
}
