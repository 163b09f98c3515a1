/*
 * Holds a TimeWindows value and, when run, passes it with the owner's activity to
 * MainActivity.applyFailovers, so the update can be posted to run later.
 */
package app.billing;

import app.zaldera.sdk.TimeWindows;

import com.zentevik.edgewise.MainActivity;

public class FailoversUpdater implements Runnable {
    public final ActivityRef owner;
    public final TimeWindows stats;

    public FailoversUpdater(ActivityRef owner, TimeWindows stats) {
        this.owner = owner;
        this.stats = stats;
    }

    @Override
    public void run() {
        MainActivity.applyFailovers(owner.activity, stats);
    }
}
