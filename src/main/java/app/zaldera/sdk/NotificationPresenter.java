/*
 * Android side of the SDK's status display. It builds and posts the foreground-service
 * notification, whose text and buttons follow the connection state, and it forwards a few events
 * to the SDK as JSON commands. showForegroundNotification turns a ConnectionState, an error string
 * and a kill-switch flag into a title, a text, at most two action buttons and a launch intent. It
 * then calls startForeground under the same integer id that cancelNotification later cancels.
 * handleNewAdapter, handleOverlimitAdapter and onServiceRestart each look up the VpnSdk singleton
 * and send one command, and they log failures rather than throw them. Most other callbacks have
 * empty bodies.
 */
package app.zaldera.sdk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zaldera.speedifysdk.NotificationConnectIntentHandler;
import com.zaldera.speedifysdk.NotificationKillswitchIntentHandler;

import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;

public class NotificationPresenter implements DaemonCallbacks, ServiceCallbacks {
    /**
     * Every use reads LOG.logger and skips logging when it is null, so logging is optional
     * throughout this class.
     */
    public static final AppLogger LOG = new AppLogger(NotificationPresenter.class);
    /**
     * Cancels by the same integer resource id that showForegroundNotification passes to
     * startForeground, so both methods must keep reading that one resource.
     */
    public void cancelNotification(Service service) {
        NotificationManager mNotificationManager = (NotificationManager)service.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(service.getResources().getInteger(NotificationResourceIds.FOREGROUND_NOTIFICATION_ID));
    }

    /**
     * Only cancels the posted notification through cancelNotification; this method makes no
     * stopForeground call of its own.
     */
    public void hideForegroundNotification(Service service) {
        cancelNotification(service);
    }

    public void onServiceRemoved() {

    }

    public void onCaptiveNetworks(List<String> captiveNetworks) {

    }

    public void onDirectoryUrl(ConnectionSetting connectionSetting) {

        String domain = connectionSetting.domain;
        boolean enableEsni = connectionSetting.enableEsni;
    }

    /**
     * Sends the adapter's guid to the SDK as a handle_newadapter command with body {"guid": guid};
     * networkType is not included. The singleton lookup has its own try, so a null or failing
     * lookup returns before any JSON is built. A failure in either step is logged, never thrown.
     */
    public void handleNewAdapter(String guid, NetworkType networkType) {
        VpnSdk sdk;
        try {
            sdk = VpnSdk.getInstance();
            if (sdk == null) {
                return;
            }
        } catch (Exception e) {
            Logger logger = LOG.logger;
            if (logger != null) logger.error("failed handling new adapter", e);
            return;
        }
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("guid", guid);
            sdk.sendCommand("handle_newadapter", cmd);
        } catch (Exception e) {
            Logger logger = LOG.logger;
            if (logger != null) logger.error("failed sending new adapter", e);
        }
    }



    @Override
    public void onLoginError(ErrorCode errorCode, String errorMessage) {

    }

    @Override
    public void onAccountCheckResult(ErrorCode errorCode, String errorMessage, boolean needsCredentials) {

    }

    public void onAccountCreateResult(ErrorCode errorCode, String message) {

    }

    public void onPasswordChangeResult(ErrorCode errorCode, String field) {

    }

    @Override
    public void onSessionStats(TimeWindows timeWindows) {

    }

    @Override
    public void onConnectionInfo(List<NetworkInfo> connectionInfo) {

    }

    @Override
    public void onDirectory(List<LocationLabel> directory) {

    }


    @Override
    public void onConnectError(ErrorCode errorCode, String message) {

    }


    @Override
    public void onConnectionStats(ConnectionStats connectionStats) {

    }

    public void onAccountingData(AccountStatus accountStatus) {

    }

    /**
     * Sends server_auto_connect with {"server":"last"} only when the state code is at least
     * AUTO_CONNECTING's 3. By the enum's numbering that covers AUTO_CONNECTING, CONNECTING,
     * DISCONNECTING, CONNECTED and OVERLIMIT, while LOGGED_OUT, LOGGING_IN, LOGGED_IN and UNKNOWN
     * send nothing. exitReason is not consulted.
     */
    public void onServiceRestart(ConnectionState connectionState, ExitReason exitReason) {
        // ask the service to reconnect to the last server
        if (connectionState.code >= ConnectionState.AUTO_CONNECTING.code) {
            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null) {
                    Logger logger = LOG.logger;
                    if (logger != null)
                        logger.debug("OnServiceRestart sending server_auto_connect");
                    JSONObject cmd = new JSONObject();
                    cmd.put("server", "last");
                    sdk.sendCommand("server_auto_connect", cmd);
                }
            } catch (Exception e) {
                Logger logger = LOG.logger;
                if (logger != null) logger.error("failed to send startup message in OnServiceRestart", e);
            }
        }
    }


    public void onTesterResults(ProbeList status) {

    }

    public void onDisconnect() {

    }

    public void onServiceInterruptedError() {

    }

    public void onServiceStartError() {

    }

    public void onVpnPermissionResult(boolean granted) {

    }

    public void onVendorUserData(String vendorUserData) {

    }



    public void onSettingLocked(String lockedSetting) {

    }


    public void onTorrentUse(boolean forceDisconnect) {

    }

    public void onFlagError(boolean enable) {

    }



    @Override
    public void onStateChanged(ConnectionState state) {

    }

    public void onStop() {

    }



    public void onReset() {

    }


    public void onOpen() {

    }


    /**
     * Rebuilds the whole notification on every call and reposts it under the same id, so a call
     * with a new state replaces the earlier text and buttons. Every Exception is logged and
     * swallowed; other Throwables go to the second catch.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public void showForegroundNotification(Service service, ConnectionState state, String error, boolean blockConnections) {
        try {
            // sdk may be null here. The title, the icon and the launch intent each fall back
            // separately below instead of the method stopping.
            VpnSdk sdk = VpnSdk.getInstance();

            String stateString = "";
            // Only CONNECTED shows the error suffix: an error "x" gives the connected text
            // followed by " (x)", while a null or empty error adds nothing. LOGGED_OUT,
            // LOGGING_IN, LOGGED_IN, DISCONNECTING and UNKNOWN all reach default, where
            // blockConnections picks the kill-switch text over the disconnected text.
            switch(state) {
                case CONNECTED: {
                    stateString = service.getString(AppResourceIds.ZALDERA_NOTIFICATION_STATE_CONNECTED);
                    if (error != null && !"".equals(error)) {
                        stateString += " (" + error + ")";
                    }
                    break;
                }
                case CONNECTING:
                case AUTO_CONNECTING: {
                    stateString = service.getString(AppResourceIds.ZALDERA_NOTIFICATION_STATE_CONNECTING);
                    break;
                }
                case OVERLIMIT: {
                    stateString = service.getString(AppResourceIds.ZALDERA_NOTIFICATION_STATE_OVERLIMIT);
                    break;
                }
                default:{
                    if (!blockConnections) stateString = service.getString(AppResourceIds.ZALDERA_NOTIFICATION_STATE_DISCONNECTED);
                    else stateString = service.getString(AppResourceIds.ZALDERA_NOTIFICATION_STATE_KILLSWITCH);
                    break;
                }
            }

            // Without an SDK instance, the title falls back to a fixed product name and the icon
            // to the bundled notification drawable.
            String sdkName = sdk != null ? sdk.productName : "ExampleVpn";
            int notificationIcon = sdk != null ? sdk.notificationIcon : NotificationDrawableIds.zaldera_notification_icon;

            NotificationManager mNotificationManager = (NotificationManager) service.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // Runs on every call. The channel id depends only on the package and product name, so
            // repeated calls target the same channel.
            String channel = createChannel(service, mNotificationManager, sdkName);

            NotificationCompat.Builder mBuilder;
            // From Android O, notifications need a channel, so the builder that takes a channel id
            // is used there; older releases use the constructor without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder = new NotificationCompat.Builder(service, channel);
            } else {
                mBuilder = new NotificationCompat.Builder(service);
            }
            mBuilder.setContentTitle(sdkName);

            mBuilder.setContentText(stateString);
            mBuilder.setSmallIcon(notificationIcon);

            // Adds a disconnect button for codes 6 and up (CONNECTED, OVERLIMIT) and for both
            // connecting states; DISCONNECTING (5) gets none. The intent carries connect=false,
            // while the connect button below carries true.
            if (state.code >= ConnectionState.CONNECTED.code || ConnectionState.AUTO_CONNECTING == state || ConnectionState.CONNECTING == state) {
                Intent connectIntent = new Intent(service, NotificationConnectIntentHandler.class);
                connectIntent.putExtra("connect", false);
                // Connect and disconnect intents target the same receiver with request code 0 and
                // differ only in extras, which PendingIntent matching ignores. FLAG_CANCEL_CURRENT
                // therefore replaces the old one so the current extra is delivered. Apps targeting
                // Android 12 or later must pass one of FLAG_IMMUTABLE or FLAG_MUTABLE.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0, connectIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Action disconnectAction = new NotificationCompat.Action.Builder(
                        NotificationDrawableIds.zaldera_notification_power,
                        service.getString(AppResourceIds.ZALDERA_NOTIFICATION_BUTTON_DISCONNECT),
                        pendingIntent
                ).build();
                mBuilder.addAction(disconnectAction);
            }

            // Adds the connect button only for LOGGED_IN, which never overlaps the disconnect
            // condition above, so one call adds at most one of the two.
            if (state.code == ConnectionState.LOGGED_IN.code) {
                Intent connectIntent = new Intent(service, NotificationConnectIntentHandler.class);
                connectIntent.putExtra("connect", true);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0, connectIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Action connectAction = new NotificationCompat.Action.Builder(
                        NotificationDrawableIds.zaldera_notification_power,
                        service.getString(AppResourceIds.ZALDERA_NOTIFICATION_BUTTON_CONNECT),
                        pendingIntent
                ).build();
                mBuilder.addAction(connectAction);
            }

            // Adds the kill-switch-off button when connections are blocked and the code is at most
            // LOGGED_IN's 2, that is LOGGED_OUT, LOGGING_IN, LOGGED_IN or UNKNOWN.
            if (blockConnections && state.code <= (ConnectionState.LOGGED_IN.code)) {
                Intent killswitchIntent = new Intent(service, NotificationKillswitchIntentHandler.class);
                killswitchIntent.putExtra("killswitch", false);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0, killswitchIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Action killswitchOffAction = new NotificationCompat.Action.Builder(
                        NotificationDrawableIds.zaldera_notification_exit,
                        service.getString(AppResourceIds.ZALDERA_NOTIFICATION_BUTTON_KILLSWITCH_OFF),
                        pendingIntent
                ).build();
                mBuilder.addAction(killswitchOffAction);
            }

            // Adds the exit button in those same low states only when not blocking, so it never
            // appears together with the kill-switch button. It is also added for CONNECTED and
            // OVERLIMIT whatever the flag. Traced through all four blocks: LOGGED_IN unblocked
            // shows connect and exit, LOGGED_IN blocked shows connect and kill-switch off,
            // CONNECTED shows disconnect and exit, and DISCONNECTING shows no buttons.
            if ( (!blockConnections && state.code <= ConnectionState.LOGGED_IN.code)
                    || (state.code >= ConnectionState.CONNECTED.code)) {
                // The exit broadcast names no component, only an action built from the package
                // name plus a fixed suffix, so it reaches whichever receiver listens for that
                // action.
                Intent exitIntent = new Intent(  service.getApplicationContext().getPackageName() + ".onNotificationExitAction");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0, exitIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Action exitAction = new NotificationCompat.Action.Builder(
                        NotificationDrawableIds.zaldera_notification_exit,
                        service.getString(AppResourceIds.ZALDERA_NOTIFICATION_BUTTON_EXIT),
                        pendingIntent
                ).build();
                mBuilder.addAction(exitAction);
            }
            // Tapping the notification fires the SDK's stored intent. With no SDK, or no intent,
            // the notification has no tap action.
            Intent launchIntent = sdk != null ? sdk.intent : null;
            if (launchIntent != null) {
                mBuilder.setContentIntent(PendingIntent.getActivity(service, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE));
            }

            Notification notif = mBuilder.build();
            // startForeground both posts the notification and keeps the service in the foreground;
            // it rejects an id of 0, so the resource value must be nonzero.
            service.startForeground(service.getResources().getInteger(NotificationResourceIds.FOREGROUND_NOTIFICATION_ID), notif);
        } catch (Exception e) {
            Logger logger = LOG.logger;
            if (logger != null) logger.error("failed to update notification", e);
        } catch (Throwable e) {
            // errors raised from the Xposed framework are logged and ignored, all others are rethrown
            try {
                // If getPackage returns null, the resulting NullPointerException is caught by the
                // inner catch, which rethrows the original throwable instead.
                if ("de.robv.android.xposed".equals(e.getClass().getPackage().getName())) {
                    Logger logger = LOG.logger;
                    if (logger != null) logger.error("Xposed framework error", e);
                } else {
                    throw e;
                }
            } catch (Exception e1) {
                throw e;
            }
        }
    }

    /**
     * Static, so it works with any Context. From Android O it registers a low-importance channel
     * with lights and vibration off and returns its id, "<package>-<productName>". Below O it
     * returns an empty string, which showForegroundNotification uses only on O and later.
     */
    public static String createChannel(Context context, NotificationManager notificationManager, String sdkName){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = context.getPackageName() + "-" + sdkName;
            NotificationChannel channel = new NotificationChannel(channelId, sdkName, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setVibrationPattern(null);
            notificationManager.createNotificationChannel(channel);
            return channelId;
        } else {
            return "";
        }
    }


    /**
     * Fixed answers: this presenter always reports itself as inactive and disabled.
     */
    public boolean isActive() {
        return false;
    }

    public boolean isEnabled() {
        return false;
    }

    /**
     * Follows the same two-stage pattern as handleNewAdapter but sends the command
     * handle_overlimit with {"guid": guid}. networkType and adapterInfo are not part of the
     * command.
     */
    public void handleOverlimitAdapter(String guid, NetworkType networkType, DataUsage adapterInfo) {
        VpnSdk sdk;
        try {
            sdk = VpnSdk.getInstance();
            if (sdk == null) {
                return;
            }
        } catch (Exception e) {
            Logger logger = LOG.logger;
            if (logger != null) logger.error("failed handling overlimit adapter", e);
            return;
        }
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("guid", guid);
            sdk.sendCommand("handle_overlimit", cmd);
        } catch (Exception e) {
            Logger logger = LOG.logger;
            if (logger != null) logger.error("failed sending overlimit adapter", e);
        }

    }

    public void onVendorLocalSettings(JSONObject vendorLocalSettings) {

    }

    public void onVendorRemoteSettings(JSONObject vendorRemoteSettings) {

    }

    public void onSettings(ServerList serverList) {

    }

    public void onFirewallSettings(ConfigLists configLists) {

    }

    public void onStreamingStats(StreamingStats streamingStats) {

    }

    public void onLocalProxySettings(LocalProxySettings localProxySettings) {

    }

    public void onDomainWatchlistHit(String title) {

    }

    public void onItemList(ItemList itemList) {

    }

    public void onPayload(Payload payload) {

    }

    public void onEmptyRecord(EmptyRecord record) {

    }

    public void onStringPair(StringPair pair) {

    }

    public void onPlaceholderOne(PlaceholderOne value) {

    }

    public void onPlaceholderTwo(PlaceholderTwo value) {

    }

    public void onConnectedServer(CityLocationLabel label) {

    }

    public void onPlaceholderThree(PlaceholderThree value) {

    }

    public void onConnectionStatsHistory(List<ConnectionStats> history) {

    }

    public void onNonVpnApps(List<String> nonVpnApps) {

    }

    public void onDisconnectReason(DisconnectInfo disconnectInfo) {

    }

    public void onLogSettings(LogSettings logSettings) {

    }

    public void onPrivacySettings(PrivacySettings privacySettings) {

    }

    public void onSafeBrowsingBlock(SafeBrowsingBlock block) {

    }

    public void onSafeBrowsingConnectError(SafeBrowsingConnectError error) {

    }

    public void onSafeBrowsingLookupError(SafeBrowsingLookupError error) {

    }

    public void onSafeBrowsingSettings(SafeBrowsingSettings settings) {

    }

    public void onSafeBrowsingStats(SafeBrowsingStats stats) {

    }

    public void onServerSettings(ServerSettings serverSettings) {

    }
}
