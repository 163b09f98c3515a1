/*
 * Base receiver that moves broadcast handling off the main thread. onReceive keeps the broadcast
 * open with goAsync, wraps it in an AsyncReceiverTask, and queues that task on the shared
 * ExecutorHolder pool, where the subclass's handleReceive later runs.
 */
package app.zaldera.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;

public abstract class AsyncBroadcastReceiver extends BroadcastReceiver
{
    public static final AppLogger logger = new AppLogger(AsyncBroadcastReceiver.class);

    public AsyncBroadcastReceiver() {}

    /**
     * Final, so subclasses cannot skip the hand-off. If goAsync or execute throws, the error is
     * only logged and handleReceive never runs.
     */
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        try
        {
            PendingResult pendingResult = goAsync();
            AsyncReceiverTask asyncTask = new AsyncReceiverTask(this, context, intent, pendingResult);
            ExecutorHolder.executor.execute(asyncTask);
        }
        catch (Exception ex)
        {
            Logger log = logger.logger;
            if (log != null)
            {
                log.error("failed to goasync", ex);
            }
        }
    }

    /**
     * Runs on a pool thread, not on the thread that delivered the broadcast.
     */
    public abstract void handleReceive(Context context, Intent intent);
}
