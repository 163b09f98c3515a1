/*
 * Handles a revoked VPN permission for a VPNService. It stores the revocation time in
 * milliseconds, queues an INTERRUPTED disconnect event, tells the app callback, shows a revoked
 * alert notification and finally closes the tunnel.
 */
package app.zaldera.sdk;

import com.zaldera.speedifysdk.VPNService;

import java.util.Date;

public class VpnRevokedHandler implements Runnable {
    public final VPNService service;

    public VpnRevokedHandler(VPNService service) {
        this.service = service;
    }

    @Override
    public void run() {
        PreferencesStore.putValue("vpn_revoked", new Date().getTime());
        DisconnectEventQueue.queueDisconnectEvent(service, ExitReason.INTERRUPTED);

        VpnSdk sdk = VpnSdk.getInstance();

        // A throwing callback is only logged, so the notification and closeTun still run.
        try {
            if(sdk != null) {
                sdk.callback.onServiceInterruptedError();
            }
        } catch (Exception ex) {
            if (VPNService.log.logger != null) {
                VPNService.log.logger.error("failed in OnServiceInterruptedError", ex);
            }
        }

        // The notification title argument uses the SDK's product name plus " Alerts", so without
        // an SDK instance no alert is shown but the tunnel is still closed.
        if(sdk != null) {
            NotificationHelper.showNotification(this.service, false, sdk.productName + " Alerts", NotificationResourceIds.VPN_REVOKED_NOTIFICATION_ID, service.getString(AppResourceIds.ZALDERA_ERROR_VPN_REVOKED_TITLE), service.getString(AppResourceIds.ZALDERA_ERROR_VPN_REVOKED_TEXT), null, null);
        }

        service.closeTun();
    }
}
