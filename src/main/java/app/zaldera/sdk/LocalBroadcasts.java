/*
 * An in-process broadcast registry in which receivers are held weakly in a table keyed by their
 * hashCode. deliverLocalBroadcast queues a LocalBroadcastTask on the shared executor, so sending
 * never runs handlers on the caller's thread.
 */
package app.zaldera.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;

import java.lang.ref.WeakReference;

public class LocalBroadcasts {
    public static final AppLogger log = new AppLogger(LocalBroadcasts.class);

    public static final Object receiversLock = new Object();
    /**
     * Keyed by receiver hashCode, so registering the same receiver again replaces its entry
     * instead of adding a second one.
     */
    public static final SparseArray<ReceiverEntry> receivers = new SparseArray<>();

    public static void register(AsyncBroadcastReceiver recv, IntentFilter filter) {
        synchronized(receiversLock) {
            ReceiverEntry entry = new ReceiverEntry();
            // Held weakly so registration does not keep a receiver alive. A collected receiver
            // simply stops getting intents, while its entry stays until unregistered.
            entry.receiver = new WeakReference<>(recv);
            // The filter is copied, so later changes to the caller's filter do not affect
            // matching.
            entry.filter = new IntentFilter(filter);
            receivers.put(recv.hashCode(), entry);
        }
    }

    public static void deliverLocalBroadcast(Context c, Intent intent) {
        LocalBroadcastTask task = new LocalBroadcastTask(intent, c);
        ExecutorHolder.executor.execute(task);
    }

    public static void unregister(AsyncBroadcastReceiver recv) {
        synchronized(receiversLock) {
            receivers.remove(recv.hashCode());
        }
    }

    static class ReceiverEntry {
        public WeakReference<AsyncBroadcastReceiver> receiver;
        public IntentFilter filter;
    }
}
