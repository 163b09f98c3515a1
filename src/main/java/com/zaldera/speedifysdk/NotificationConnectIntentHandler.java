/*
 * Handles notification button intents. An intent with a connect extra either asks the SDK to
 * auto-connect to a server or disconnects, and an intent without that extra does nothing.
 */
package com.zaldera.speedifysdk;

import android.content.Context;
import android.content.Intent;

import app.zaldera.sdk.AppLogger;
import app.zaldera.sdk.AsyncBroadcastReceiver;
import app.zaldera.sdk.VpnSdk;

import org.json.JSONObject;

public class NotificationConnectIntentHandler extends AsyncBroadcastReceiver {
	public static final AppLogger LOG = new AppLogger(NotificationConnectIntentHandler.class);

	@Override
	public void handleReceive(Context context, Intent intent) {
		try {
			if(intent.hasExtra("connect"))
			{
				// The true default applies only when the extra exists but holds a non-boolean
				// value.
				boolean bConnect = intent.getBooleanExtra("connect", true);
				VpnSdk instance = VpnSdk.getInstance();
				if (instance != null) {
				    if (bConnect) {
                        JSONObject msg = new JSONObject();
                        msg.put("server", "auto");
                        instance.sendCommand("server_auto_connect", msg);
                    } else {
                        instance.disconnect();
						// Closing system dialogs follows only a disconnect. Any exception in this
						// handler is logged and not rethrown.
						context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    }
                }

			}
		}
		catch (Exception e) {
			if (LOG.logger != null)
				LOG.logger.error("failed to receive notification intent", e);
		}
	}
}
