/*
 * Background job that builds the log zip and, if that worked and the activity is still reachable,
 * opens the email share for it. It then always reports the zip result to the context's
 * LogCallback. The success flag reflects only the zip; a failed share is logged inside
 * sendLogEmail and does not change it.
 */
package app.zaldera.sdk;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class LogGenerationTask implements Runnable {
    public final String logName;
    public final String recipient;
    public final String subject;
    public final String body;

    /**
     * Raw weak reference: run casts the referent to Activity, while LogFiles reads it as a
     * Context.
     */
    public final WeakReference contextRef;

    public LogGenerationTask(WeakReference contextRef, String logName, String recipient, String subject, String body) {
        this.contextRef = contextRef;
        this.logName = logName;
        this.recipient = recipient;
        this.subject = subject;
        this.body = body;
    }

    @Override
    public void run() {
        boolean success = false;

        try {
            // The assignment keeps the zip result, so the final notice reports false when
            // generation failed or threw.
            if (success = LogFiles.generateLogZip(contextRef, logName)) {
                Activity activity = (Activity) contextRef.get();
                // if successful and activity is still alive, send log email
                if (activity != null) {
                    LogFiles.sendLogEmail(activity, logName, recipient, subject, body);
                }
            }
        } catch (Exception ex) {
            if (LogFiles.log.logger != null) {
                LogFiles.log.logger.error("failed to generate logs", ex);
            }
        }

        // Outside the try block, so the callback fires even after an exception.
        LogFiles.notifyLogGenerationDone(contextRef, success);
    }
}
