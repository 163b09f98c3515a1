package app.billing;

import app.zaldera.sdk.ServerList3;

import com.zentevik.edgewise.MainActivity;

/**
 * Carries a ServerList3 value so applyUsage can run later on the owner's activity.
 */
public class VersionUpdater implements Runnable {
    public final ActivityRef owner;
    public final ServerList3 version;

    public VersionUpdater(ActivityRef owner, ServerList3 version) {
        this.owner = owner;
        this.version = version;
    }

    @Override
    public void run() {
        MainActivity.applyUsage(owner.activity, version);
    }
}
