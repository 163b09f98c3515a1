/*
 * Receives broadcasts for a VPNService and closes its tunnel only when the intent's action equals
 * the service's close-tunnel string resource. Other actions, and null ones, are only logged.
 */
package app.zaldera.sdk;

import android.content.Context;
import android.content.Intent;

import com.zaldera.speedifysdk.VPNService;

import org.slf4j.Logger;

/**
 * Listens for close-tunnel broadcasts
 *
 */
public class CloseTunnelReceiver extends AsyncBroadcastReceiver {
    public final VPNService service;
    public CloseTunnelReceiver(VPNService service) {
        this.service = service;
    }

    @Override
    public void handleReceive(Context context, Intent intent) {
        String action = intent.getAction();
        VPNService.log.logDebug("Got action: " + action);
        if (action != null) {
            // The null check above keeps this equals call from running on a missing action.
            if (action.equals(this.service.getString(AppResourceIds.BROADCAST_CLOSE_TUNNEL))) {
                Logger logger = VPNService.log.logger;
                if (logger != null) {
                    logger.debug("Calling CloseTun");
                }
                this.service.closeTun();
            }
        }
    }
}
