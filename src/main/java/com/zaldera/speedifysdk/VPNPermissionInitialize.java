/*
 * Asks for VPN consent and reports only the yes or no answer to the SDK callback, without starting
 * any service. onResume either opens the system consent screen or answers at once.
 * onActivityResult converts the result code to a boolean, hands it to reportPermissionResult and
 * finishes the activity.
 */
package com.zaldera.speedifysdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.zaldera.sdk.AppLogger;
import app.zaldera.sdk.NotificationPresenter;
import app.zaldera.sdk.VpnSdk;

import org.slf4j.Logger;

//activity for requesting VPN permission
public class VPNPermissionInitialize extends Activity {

    public static final AppLogger log = new AppLogger(VPNPermissionInitialize.class);

    /**
     * Delivers the answer through the SDK callback cast to NotificationPresenter. With no SDK
     * instance the answer is logged as an error and dropped, and a failing cast or callback is
     * caught and logged.
     */
    public static void reportPermissionResult(boolean permGranted) {
        log.logDebug("reportVpnPermissionResult " + permGranted);
        try {
            VpnSdk sdk = VpnSdk.getInstance();
            if (sdk == null) {
                log.logError("Not able to get SDK instance for OnVPNPermissionResult " + permGranted);
                return;
            }
            ((NotificationPresenter) sdk.callback).onVpnPermissionResult(permGranted);
        } catch (Exception ex) {
            Logger logger = log.logger;
            if (logger != null) {
                logger.error("failed in OnVPNPermissionResult", ex);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.logDebug("onActivityResult." + resultCode);
        // Only RESULT_OK counts as granted; a cancel or any other code reports false.
        reportPermissionResult(resultCode == RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        Logger logger = log.logger;
        if (logger != null) {
            logger.debug("onPause.");
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger logger = log.logger;
        if (logger != null) {
            logger.debug("onResume.");
        }

        // Once onActivityResult has finished the activity, a later resume asks nothing again.
        final Intent intent = getIntent();
        if (intent != null && !isFinishing()) {
            try {
                Intent vpnPermissionIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // Without an EXTRA_INTENT, the consent already held is reported without a prompt.
                if (vpnPermissionIntent != null) {
                    Intent prepareIntent = VpnService.prepare(this);
                    if (prepareIntent != null)
                        startActivityForResult(prepareIntent, 0);
                    else
                        onActivityResult(0, RESULT_OK, null);
                } else
                    onActivityResult(0, VpnService.prepare(this) == null ? RESULT_OK : RESULT_CANCELED, null);
            } catch (Exception ex) {
                logger = log.logger;
                if (logger != null) {
                    logger.error("Exception starting VPN intent", ex);
                }
                // A failure counts as not granted, so the callback still receives an answer.
                reportPermissionResult(false);
            }
        }


    }

}
