package app.billing;

import app.zaldera.sdk.ConnectionStats;

import com.zentevik.edgewise.MainActivity;

/**
 * Carries a ConnectionStats value so applyUsage can run later on the owner's activity.
 */
public class UsageUpdater implements Runnable {
    public final ActivityRef owner;
    public final ConnectionStats details;

    public UsageUpdater(ActivityRef owner, ConnectionStats details) {
        this.owner = owner;
        this.details = details;
    }

    @Override
    public void run() {
        MainActivity.applyUsage(owner.activity, details);
    }
}
