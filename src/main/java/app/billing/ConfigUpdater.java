package app.billing;

import app.zaldera.sdk.TimeWindows;

import com.zentevik.edgewise.MainActivity;

/**
 * Carries a TimeWindows value so applyFailovers can run later on the owner's activity.
 */
public class ConfigUpdater implements Runnable {
    public final ActivityRef owner;
    public final TimeWindows config;

    public ConfigUpdater(ActivityRef owner, TimeWindows config) {
        this.owner = owner;
        this.config = config;
    }

    @Override
    public void run() {
        MainActivity.applyFailovers(owner.activity, config);
    }
}
