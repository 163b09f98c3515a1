/*
 * Passes each received broadcast intent to VPNService.handleTaskRemoved, with true as the second
 * argument, without checking the intent's action first.
 */
package app.zaldera.sdk;

import android.content.Context;
import android.content.Intent;

import com.zaldera.speedifysdk.VPNService;

/**
 * Forwards received broadcasts to the vpn service
 *
 */
public class VpnStopReceiver extends AsyncBroadcastReceiver {
    public final VPNService service;

    public VpnStopReceiver(VPNService service) {
        this.service = service;
    }

    @Override
    public void handleReceive(Context context, Intent intent) {
        this.service.handleTaskRemoved(intent, true);
    }
}
