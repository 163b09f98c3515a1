/*
 * Posts notifications through NotificationCompat using shared, settable defaults (a tap target
 * activity, a small icon and a vibration pattern), all read and written under lock.
 * showNotification resolves the tap intent, gets a channel id from createNotificationChannel
 * (which creates the channel on Android O and later), fills the builder, then posts under the
 * caller's notification id. Reusing an id therefore replaces the earlier notification.
 */
package app.zaldera.sdk;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {
    public static final AppLogger logger = new AppLogger(NotificationHelper.class);
    public static Object lock = new Object();
    /**
     * Following Android's vibration pattern convention, this waits 200 ms, vibrates 200 ms, then
     * pauses 200 ms. A null pattern turns channel vibration off.
     */
    public static long[] vibratePattern = { 200, 200, 200 };
    /**
     * Activity opened on tap when the caller passes no intent; if this is also null, the
     * notification has no tap action.
     */
    public static Class notificationTarget = null;
    public static int iconResId = NotificationDrawableIds.zaldera_notification_icon;

    /**
     * Uses the caller's intent for taps when one is given. Otherwise it builds an immutable
     * activity intent to notificationTarget with request code 0 and single-top, so an existing top
     * instance is reused. Full-screen display is requested only when isImportant is set and an
     * intent is given.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void showNotification(Context context, boolean isImportant, String channelTitle, int notificationId, String title, String content, String errorMsg, PendingIntent intent) {
        PendingIntent contentIntent;
        synchronized (lock) {
            if (intent == null && notificationTarget != null) {
                Intent localIntent = new Intent(context, notificationTarget);
                localIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                contentIntent = PendingIntent.getActivity(context, 0, localIntent, PendingIntent.FLAG_IMMUTABLE);
            }
            else {
                contentIntent = intent;
            }
        }

        NotificationManager notificationManager = (NotificationManager)context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = createNotificationChannel(context, notificationManager, isImportant, channelTitle);
        NotificationCompat.Builder notificationBuilder;
        // Below O the channel id is empty, so the builder gets null instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context, channelId);
        }
        else {
            notificationBuilder = new NotificationCompat.Builder(context, (String) null);
        }

        synchronized (lock) {
            notificationBuilder
                    .setContentTitle(title)
                    .setSmallIcon(iconResId)
                    .setContentIntent(contentIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(vibratePattern)
                    .setAutoCancel(true);
        }

        if (isImportant && intent != null) {
            notificationBuilder.setFullScreenIntent(intent, true);
        }

        // Expanded text joins content and errorMsg with CRLF: content "Lost link" and errorMsg
        // "timeout" give "Lost link\r\ntimeout". With one of them null only the other shows, and
        // with both null the text is empty.
        String strippedContentText = "";
        if (content != null) {
            notificationBuilder.setContentText(content);
            strippedContentText += content;
        }

        if (errorMsg != null) {
            notificationBuilder.setSubText(errorMsg);
            if (strippedContentText.length() != 0) {
                strippedContentText += "\r\n";
            }
            strippedContentText += errorMsg;
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(strippedContentText);
        notificationBuilder.setStyle(bigTextStyle);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    public static void setIconResId(int id) {
        synchronized (lock) {
            iconResId = id;
        }
    }

    public static void setNotificationTarget(Class target) {
        synchronized (lock) {
            notificationTarget = target;
        }
    }

    /**
     * Returns "" below Android O, where channels do not exist. The id is the package name, a dash
     * and the title, so package "a.b" with title "Alerts" gives "a.b-Alerts"; each distinct title
     * thus maps to its own channel.
     */
    public static String createNotificationChannel(Context context, NotificationManager notificationManager, boolean isImportant, String channelTitle) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return "";
        }

        String channelId = context.getPackageName() + "-" + channelTitle;
        int priority = isImportant ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelTitle, priority);
        notificationChannel.enableLights(true);
        synchronized (lock) {
            if (vibratePattern != null) {
                // An empty pattern leaves vibration disabled but still sets that pattern on the
                // channel.
                notificationChannel.enableVibration(vibratePattern.length > 0);
                notificationChannel.setVibrationPattern(vibratePattern);
            }
            else {
                notificationChannel.enableVibration(false);
                notificationChannel.setVibrationPattern(null);
            }
        }
        notificationManager.createNotificationChannel(notificationChannel);

        return channelId;
    }
}
