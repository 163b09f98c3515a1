/*
 * Holds a ConnectionState and, when run, passes it with the owner's activity to
 * MainActivity.applyState, so a state change can be posted to run later.
 */
package app.billing;

import app.zaldera.sdk.ConnectionState;

import com.zentevik.edgewise.MainActivity;

public class StatusUpdater implements Runnable {
    public final ActivityRef owner;
    public final ConnectionState status;

    public StatusUpdater(ActivityRef owner, ConnectionState status) {
        this.owner = owner;
        this.status = status;
    }

    @Override
    public void run() {
        MainActivity.applyState(owner.activity, status);
    }
}
