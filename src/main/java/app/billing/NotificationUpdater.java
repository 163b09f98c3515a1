/*
 * Builds and posts the service's foreground notification from a connection state, and records each
 * state change in VPN.status. The body text comes from the state, the title and icon come from the
 * SDK instance when one exists, and action buttons are chosen by comparing numeric state codes, so
 * several can appear together. Tapping the body opens the SDK's launch intent if it has one.
 * Exceptions are logged rather than thrown, and other throwables are rethrown unless their class
 * is in the Xposed package.
 */
package app.billing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.zaldera.sdk.AppResourceIds;
import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.NotificationDrawableIds;
import app.zaldera.sdk.NotificationPresenter;
import app.zaldera.sdk.NotificationResourceIds;
import app.zaldera.sdk.VpnSdk;

import com.zentevik.edgewise.VPN;
import com.zaldera.speedifysdk.NotificationConnectIntentHandler;
import com.zaldera.speedifysdk.NotificationKillswitchIntentHandler;

import org.slf4j.Logger;

public final class NotificationUpdater extends NotificationPresenter {

    @Override
    public void showForegroundNotification(Service service, ConnectionState initialState, String initialServerName, boolean initialAllowLanAccess) {
        try {
            VpnSdk sdk = VpnSdk.getInstance();

            String content;
            // States not listed fall to default, where the LAN access flag picks the killswitch
            // text over the plain disconnected text.
            switch (initialState) {
                case CONNECTED: {
                    content = service.getString(AppResourceIds.ZALDERA_NOTIFICATION_STATE_CONNECTED);
                    break;
                }
                case OVERLIMIT: {
                    content = service.getString(AppResourceIds.ZALDERA_NOTIFICATION_STATE_OVERLIMIT);
                    break;
                }
                case CONNECTING:case AUTO_CONNECTING: {
                    content = service.getString(AppResourceIds.ZALDERA_NOTIFICATION_STATE_CONNECTING);
                    break;
                }
                default: {
                    if(initialAllowLanAccess) {
                        content = service.getString(AppResourceIds.ZALDERA_NOTIFICATION_STATE_KILLSWITCH);
                    } else {
                        content = service.getString(AppResourceIds.ZALDERA_NOTIFICATION_STATE_DISCONNECTED);
                    }
                }
            }

            // Fallback title, used only when no SDK instance exists; the icon below falls back the
            // same way.
            String title = "Zaldera";
            if(sdk != null) {
                title = sdk.productName;
            }

            int icon = sdk != null ? sdk.notificationIcon : NotificationDrawableIds.zaldera_notification_icon;

            // create the notification
            NotificationManager mNotificationManager = (NotificationManager) service.getApplicationContext().getSystemService(
                    Context.NOTIFICATION_SERVICE
            );
            // Ensures a channel exists and returns its id. On Android 8 and later the builder must
            // name a channel, while older releases use the constructor without one.
            String CHANNEL_ID = NotificationPresenter.createChannel(service, mNotificationManager, title);
            NotificationCompat.Builder mBuilder;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mBuilder = new NotificationCompat.Builder(service);
            } else {
                mBuilder = new NotificationCompat.Builder(service, CHANNEL_ID); // use channel
            }

            mBuilder.setContentTitle(title);
            mBuilder.setContentText(content);
            mBuilder.setSmallIcon(icon);

            int state = initialState.code;
            // Which buttons a state gets depends on where its code sits relative to CONNECTED and
            // LOGGED_IN. Disconnect is offered at or above CONNECTED, and also while connecting or
            // auto-connecting.
            if(state >= ConnectionState.CONNECTED.code || state == ConnectionState.AUTO_CONNECTING.code || state == ConnectionState.CONNECTING.code) {
                Intent disconnectIntent = new Intent(service, NotificationConnectIntentHandler.class);
                disconnectIntent.putExtra("connect", false);
                // Intent matching ignores extras, so FLAG_CANCEL_CURRENT with request code 0
                // cancels any earlier PendingIntent for the same receiver, and this one carries
                // the current extra value. FLAG_IMMUTABLE stops the receiver from changing it.
                PendingIntent offPendingIntent = PendingIntent.getBroadcast(service, 0, disconnectIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Action disconnectAction = new NotificationCompat.Action.Builder(NotificationDrawableIds.zaldera_notification_power,
                        service.getString(AppResourceIds.ZALDERA_NOTIFICATION_BUTTON_DISCONNECT), offPendingIntent).build();
                mBuilder.addAction(disconnectAction);
            }

            // Connect, with the extra set to true, is offered only in the logged-in state.
            if(state == ConnectionState.LOGGED_IN.code) {
                Intent connectIntent = new Intent(service, NotificationConnectIntentHandler.class);
                connectIntent.putExtra("connect", true);
                PendingIntent onPendingIntent = PendingIntent.getBroadcast(service, 0, connectIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Action connectAction = new NotificationCompat.Action.Builder(NotificationDrawableIds.zaldera_notification_power,
                        service.getString(AppResourceIds.ZALDERA_NOTIFICATION_BUTTON_CONNECT), onPendingIntent).build();
                mBuilder.addAction(connectAction);
            }

            // With LAN access allowed and a state at or below LOGGED_IN, a killswitch-off button
            // is added, sending false in the killswitch extra.
            if(initialAllowLanAccess && state <= ConnectionState.LOGGED_IN.code) {
                Intent allowIntent = new Intent(service, NotificationKillswitchIntentHandler.class);
                allowIntent.putExtra("killswitch", false);
                PendingIntent offPendingIntent = PendingIntent.getBroadcast(service, 0, allowIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Action allowAccessAction = new NotificationCompat.Action.Builder(NotificationDrawableIds.zaldera_notification_exit,
                        service.getString(AppResourceIds.ZALDERA_NOTIFICATION_BUTTON_KILLSWITCH_OFF), offPendingIntent).build();
                mBuilder.addAction(allowAccessAction);
            }

            // Paired with the check above: for states at or below LOGGED_IN the exit button
            // appears when the LAN flag is off, and states at or above CONNECTED always get exit.
            // The exit intent is implicit, with the package name as the prefix of its action.
            if((!initialAllowLanAccess && state <= ConnectionState.LOGGED_IN.code) || state >= ConnectionState.CONNECTED.code) {
                // adding an action here that broadcasts the exit action
                Intent onExitActionIntent = new Intent(service.getApplicationContext().getPackageName() + ".onNotificationExitAction");
                PendingIntent exitPendingIntent = PendingIntent.getBroadcast(service, 0, onExitActionIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Action exitAction = new NotificationCompat.Action.Builder(NotificationDrawableIds.zaldera_notification_exit,
                        service.getString(AppResourceIds.ZALDERA_NOTIFICATION_BUTTON_EXIT), exitPendingIntent).build();
                mBuilder.addAction(exitAction);
            }

            // Without an SDK instance or launch intent, tapping the notification body does
            // nothing.
            Intent launchActivity = null;
            if(sdk != null) {
                launchActivity = sdk.intent;
            }
            if (launchActivity != null) {
                PendingIntent clickIntent = PendingIntent.getActivity(service,
                        0,
                        launchActivity,
                        PendingIntent.FLAG_IMMUTABLE
                );

                mBuilder.setContentIntent(clickIntent);
            }

            Notification notification = mBuilder.build();

            // display the notification
            service.startForeground(service.getResources().getInteger(NotificationResourceIds.FOREGROUND_NOTIFICATION_ID), notification);

        } catch (Exception ex) {
            // A failure here is only logged, so any notification already shown stays unchanged.
            Logger logger = NotificationPresenter.LOG.logger;
            if (logger != null) {
                logger.error("failed to update notification", ex);
            }
        } catch (Throwable ex) {
            try {
                // If this check itself throws, for example when getPackage returns null, that is
                // ignored and the throwable is rethrown below.
                if (ex.getClass().getPackage().getName().equals("de.robv.android.xposed")) {
                    // Throwables raised from the Xposed framework are logged and swallowed
                    Logger logger = NotificationPresenter.LOG.logger;
                    if (logger != null) {
                        logger.error("Xposed framework error", ex);
                    }
                    return;
                }
            } catch (Exception ignored) {
            }
            // Reached for Errors and other non-Exception throwables outside the Xposed package.
            throw ex;
        }
    }

    @Override
    public void onStateChanged(ConnectionState state) {
        // Only records the new state in the shared static field; the notification is not rebuilt
        // here.
        VPN.status = state;
    }
}
