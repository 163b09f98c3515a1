/*
 * A Runnable that calls UuidManager.getUuid and discards the result, then runs
 * LogFiles.cleanupOldJavalogs with the stored SDK's context.
 */
package app.zaldera.sdk;

public class DeferredStatusTask implements Runnable {
    public final VpnSdk service;
    public DeferredStatusTask(VpnSdk service) {
        this.service = service;
    }

    @Override
    public void run() {
        UuidManager.getUuid();
        LogFiles.cleanupOldJavalogs(this.service.getContext());
    }
}
