/*
 * Runnable that asks the listener's NetworkMonitor to report cellular network state.
 */
package app.zaldera.sdk;

public class DataConnectionTask implements Runnable {
    public final PhoneStateMonitor listener;

    public DataConnectionTask(PhoneStateMonitor listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        NetworkMonitor.reportCellNetwork(this.listener.manager);
    }
}
