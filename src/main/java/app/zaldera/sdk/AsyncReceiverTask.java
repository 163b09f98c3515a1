/*
 * Runnable that carries one broadcast to a pool thread. It calls the receiver's handleReceive,
 * logs any exception thrown, then finishes the pending result so the system can release the
 * broadcast.
 */
package app.zaldera.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;

public class AsyncReceiverTask implements Runnable
{
    public final AsyncBroadcastReceiver receiver;
    public final Context context;
    public final Intent intent;
    public final BroadcastReceiver.PendingResult pendingResult;

    public AsyncReceiverTask(AsyncBroadcastReceiver receiver, Context context, Intent intent, BroadcastReceiver.PendingResult pendingResult)
    {
        this.receiver = receiver;
        this.context = context;
        this.intent = intent;
        this.pendingResult = pendingResult;
    }

    @Override
    public void run()
    {
        try
        {
            receiver.handleReceive(context, intent);
        }
        catch (Exception ex)
        {
            Logger log = AsyncBroadcastReceiver.logger.logger;
            if (log != null)
            {
                log.error("failed to run receiver", ex);
            }
        }

        // Finish sits after the catch, so it is reached whether or not handleReceive threw. The
        // check skips it when the task was built without a pending result.
        if (pendingResult != null)
        {
            pendingResult.finish();
        }
    }
}
