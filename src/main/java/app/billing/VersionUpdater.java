package app.billing;

import app.zaldera.sdk.ConnectionStats;

import com.zentevik.edgewise.MainActivity;

/**
 * Carries a ConnectionStats value so applyUsage can run later on the owner's activity.
 */
public class VersionUpdater implements Runnable {
    public final ActivityRef owner;
    public final ConnectionStats version;

    public VersionUpdater(ActivityRef owner, ConnectionStats version) {
        this.owner = owner;
        this.version = version;
    }

    @Override
    public void run() {
        MainActivity.applyUsage(owner.activity, version);
    }
}
