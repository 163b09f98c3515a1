/*
 * Turns a broadcast carrying a boolean "killswitch" extra into a "set_privacy_killswitch" SDK
 * command whose JSON body is {"killswitch": value}. Broadcasts without the extra, or received
 * while no SDK instance exists, are ignored. Any exception while reading the intent or building
 * and sending the command is logged, when a logger is present, rather than rethrown.
 */
package com.zaldera.speedifysdk;

import android.content.Context;
import android.content.Intent;

import app.zaldera.sdk.AppLogger;
import app.zaldera.sdk.AsyncBroadcastReceiver;
import app.zaldera.sdk.VpnSdk;

import org.json.JSONObject;
import org.slf4j.Logger;

public class NotificationKillswitchIntentHandler extends AsyncBroadcastReceiver {
    public static final AppLogger log = new AppLogger(NotificationKillswitchIntentHandler.class);

    @Override
    public void handleReceive(Context context, Intent intent) {
       try {
           // Checking for the extra first keeps getBooleanExtra's false default from turning a
           // missing value into a disable command.
           if (!intent.hasExtra("killswitch")) {
               return;
           }
           boolean killswitch =intent.getBooleanExtra("killswitch", false);

           VpnSdk sdk = VpnSdk.getInstance();
           if (sdk == null) {
               return;
           }
           try {
               JSONObject privacyData = new JSONObject();
               privacyData.put("killswitch", killswitch);
               sdk.sendCommand("set_privacy_killswitch", privacyData);
           } catch (Exception ex) {
               Logger logger = log.logger;
               if (logger != null) {
                   logger.error("failed to send killswitch change", ex);
               }
           }
       } catch (Exception ex) {
            Logger logger = log.logger;
           if (logger != null) {
               logger.error("failed to receive notification intent", ex);
           }
       }

    }
}
