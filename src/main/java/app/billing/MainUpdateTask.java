/*
 * Binds an activity and a timestamp into a Runnable that calls MainActivity.startCountdown with
 * them when run.
 */
package app.billing;

import com.zentevik.edgewise.MainActivity;

public class MainUpdateTask implements Runnable {
    public final MainActivity activity;
    public final long timestamp;

    public MainUpdateTask(MainActivity mainActivity, long timestamp) {
        this.activity = mainActivity;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        MainActivity.startCountdown(activity, timestamp);
    }
}
