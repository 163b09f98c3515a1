/*
 * Application class that creates the process-wide VPN client once and drives account creation,
 * checks and login with an identifier built from a device uuid. Each account method refreshes the
 * uuid first; if it is null or empty it posts a task to run 500 ms later instead of calling the
 * client, and client exceptions are logged, not rethrown. The static fields hold state shared with
 * activities, such as the client that MenuActivity reads for its version label.
 */
package com.zentevik.edgewise;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;

import app.billing.NotificationUpdater;
import app.billing.CheckAccountTask;
import app.billing.CreateAccountTask;
import app.billing.LoginAccountTask;
import app.zaldera.sdk.AppLogger;
import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.NotificationHelper;
import app.zaldera.sdk.NotificationPresenter;
import app.zaldera.sdk.VpnSdk;
import app.zaldera.sdk.UuidManager;

public class VPN extends Application {
    public static ConnectionState status = ConnectionState.UNKNOWN;
    public static NotificationPresenter notificationPresenter = new NotificationUpdater();
    public String uuid;
    public static VpnSdk zalderaClient = null;
    public static AppLogger log = new AppLogger(VPN.class);

    public final void checkAccount() {
        this.refreshUuid();
        if (this.uuid != null && this.uuid.length() != 0) {
            try {
                zalderaClient.checkAccount("android." + this.uuid + ".app@accounts.example");
            } catch (Exception error) {
                if (log.logger != null) {
                    log.logger.error("Error checking account", error);
                }
            }
        } else {
            // new Handler() binds to the calling thread's Looper, so these account methods must be
            // called on a thread that has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new CheckAccountTask(this), 500L);
        }
        // Logged after either branch, including when only a delayed task was posted.
        if (log.logger != null) {
            log.logger.debug("checkAccount()");
        }
    }

    public final void createAccount() {
        this.refreshUuid();
        if (this.uuid != null && this.uuid.length() != 0) {
            try {
                if (log.logger != null) {
                    log.logger.debug("Creating account");
                }
                zalderaClient.createAccount("android." + this.uuid + ".app@accounts.example", this.uuid);

            } catch (Exception error) {
                if (log.logger != null) {
                    log.logger.error("Error creating account", error);
                }
            }
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new CreateAccountTask(this), 500L);
        }
    }

    public final void refreshUuid() {

        // The uuid also serves as the account password, so its value is not logged
        VPN.log.logDebug("got uuid of " + (this.uuid != null ? "<hidden>" : "null"));


        this.uuid = UuidManager.getUuid();
    }

    public final void loginAccount() {
        this.refreshUuid();

        VPN.log.logDebug("loginAccount");

        if (this.uuid != null && this.uuid.length() != 0) {

            try {

                zalderaClient.login("android." + this.uuid + ".app@accounts.example", this.uuid);

            } catch (Exception error) {
                if (log.logger != null) {
                    log.logger.error("Error logging in", error);
                }
            }
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new LoginAccountTask(this), 500L);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The static null check means only the first Application instance in a process builds the
        // client; the intent with FLAG_ACTIVITY_SINGLE_TOP and the icon are set on the client, and
        // NotificationHelper is given the same target activity and icon.
        if (zalderaClient == null) {
            zalderaClient = new VpnSdk(this.getApplicationContext(), "EdgeWise", 5678, notificationPresenter);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            zalderaClient.intent = intent;
            zalderaClient.notificationIcon = R.drawable.owl_logo;
            NotificationHelper.setNotificationTarget(MainActivity.class);
            NotificationHelper.setIconResId(R.drawable.owl_logo);
        }
        if (VpnSdk.isVpnProcess(this)) {
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
