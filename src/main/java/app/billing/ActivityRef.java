/*
 * Receives SDK reports for MainActivity and routes each one. State, accounting, usage and session
 * figures reach the views through runOnUiThread. Account checks chain into login or account
 * creation, and failures go to StringDispatcher. The state report also stores the new state in the
 * static VPN.status before the UI update is queued. Connection info and error messages are handed
 * to helpers whose run() is called directly on the reporting thread.
 */
package app.billing;

import app.zaldera.sdk.AccountStatus;
import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.ErrorCode;
import app.zaldera.sdk.NetworkInfo;
import app.zaldera.sdk.NotificationPresenter;
import app.zaldera.sdk.ConnectionStats;
import app.zaldera.sdk.TimeWindows;

import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.VPN;

import java.util.List;

/**
 * The SDK callback while MainActivity lives. Reports arrive on the SDK's event thread, so view
 * work is posted to the UI thread.
 */
public class ActivityRef extends NotificationPresenter {
    public final MainActivity activity;

    public ActivityRef(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChanged(ConnectionState state) {
        // Set before posting, so code that reads VPN.status, such as the connect button, sees the
        // new state before the views catch up.
        VPN.status = state;
        activity.runOnUiThread(new StatusUpdater(this, state));
    }

    @Override
    public void onAccountingData(final AccountStatus accountStatus) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.applyAccounting(activity, accountStatus);
            }
        });
    }

    @Override
    public void onConnectionInfo(List<NetworkInfo> connectionInfo) {
        // Not posted: ItemCacheLoader runs on the SDK's event thread, so any view work inside it
        // must post itself.
        new ItemCacheLoader(this, connectionInfo).run();
    }

    @Override
    public void onConnectionStats(ConnectionStats vpnStatus) {
        activity.runOnUiThread(new UsageUpdater(this, vpnStatus));
    }

    @Override
    public void onSessionStats(TimeWindows timeWindows) {
        activity.runOnUiThread(new FailoversUpdater(this, timeWindows));
    }

    /**
     * Account check: OK with credentials needed means the account exists, so log in; OK without
     * means it is unknown, so create it.
     */
    @Override
    public void onAccountCheckResult(ErrorCode errorCode, String errorMessage, boolean needsCredentials) {
        if (errorCode != ErrorCode.OK) {
            new StringDispatcher(this, errorMessage).run();
        } else if (needsCredentials) {
            activity.vpn.loginAccount();
        } else {
            activity.vpn.createAccount();
        }
    }

    @Override
    public void onAccountCreateResult(ErrorCode errorCode, String message) {
        // A created account is logged into at once; creation errors only go to StringDispatcher,
        // without callShowConnectError.
        if (errorCode == ErrorCode.OK) {
            activity.vpn.loginAccount();
        } else {
            new StringDispatcher(this, message).run();
        }
    }

    // login error
    @Override
    public void onLoginError(ErrorCode errorCode, String errorMessage) {
        // Unlike account-check and create failures, login and connect failures also call
        // callShowConnectError after the message.
        new StringDispatcher(this, errorMessage).run();
        MainActivity.callShowConnectError(activity);
    }

    // connect error
    @Override
    public void onConnectError(ErrorCode errorCode, String message) {
        new StringDispatcher(this, message).run();
        MainActivity.callShowConnectError(activity);
    }

    @Override
    public void onSettingLocked(String error) {
        new StringDispatcher(this, error).run();
    }
}
