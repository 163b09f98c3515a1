package app.billing;

import com.zentevik.edgewise.MainActivity;

/**
 * Passes the stored text to MainActivity.log.logDebug when run.
 */
public class StringDispatcher implements Runnable {
    public final String text;

    public StringDispatcher(ActivityRef owner, String text) {
        this.text = text;
    }

    @Override
    public void run() {
        MainActivity.log.logDebug(text);
    }
}
