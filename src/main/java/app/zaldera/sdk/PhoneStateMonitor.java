/*
 * Listens for telephony data-connection and mobile-data changes and, while its NetworkMonitor is
 * monitoring, queues a cellular report on the shared executor instead of doing the work inside the
 * callback.
 */
package app.zaldera.sdk;

import android.telephony.PhoneStateListener;

public class PhoneStateMonitor extends PhoneStateListener {
    public final NetworkMonitor manager;

    public PhoneStateMonitor(NetworkMonitor manager) {
        this.manager = manager;
    }

    @Override
    public void onDataConnectionStateChanged(int state) {
        if (!NetworkMonitor.isMonitoring(this.manager)) {
            return;
        }

        DataConnectionTask task = new DataConnectionTask(this);
        ExecutorHolder.executor.execute(task);
    }

    public void onUserMobileDataStateChanged(boolean enabled) {
        if (!NetworkMonitor.isMonitoring(this.manager)) {
            return;
        }

        MobileDataTask task = new MobileDataTask(this);
        ExecutorHolder.executor.execute(task);
    }
}
