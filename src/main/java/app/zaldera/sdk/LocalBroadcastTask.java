/*
 * Delivers one intent to every registered receiver whose filter matches its action, on the
 * executor thread that LocalBroadcasts hands it to. It walks the shared receivers table under
 * receiversLock and skips receivers that have already been garbage collected. An exception from
 * one receiver is logged without stopping delivery to the rest.
 */
package app.zaldera.sdk;

import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;

public final class LocalBroadcastTask implements Runnable {
    public final Intent intent;
    public final Context context;

    public LocalBroadcastTask(Intent intent, Context context)
    {
        this.intent = intent;
        this.context = context;
    }

    @Override public void run() {
        // Holding the lock for the whole loop keeps register and unregister from changing the
        // table mid-iteration, but it also blocks them until every handler has returned.
        synchronized(LocalBroadcasts.receiversLock) {
            for (int i = 0; i < LocalBroadcasts.receivers.size(); i++) {
                LocalBroadcasts.ReceiverEntry curEntry = LocalBroadcasts.receivers.valueAt(i);
                if (curEntry.filter.matchAction(this.intent.getAction())) {
                    AsyncBroadcastReceiver recv = curEntry.receiver.get();
                    if (recv != null) {
                        try {
                            recv.handleReceive(this.context, this.intent);
                        } catch (Exception e) {
                            Logger logger = LocalBroadcasts.log.logger;
                            if (logger != null) {
                                logger.error("failed delivering local broadcast", e);
                            }
                        }
                    }
                }
            }
        }

    }

}
