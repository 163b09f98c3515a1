/*
 * Hosts the SDK daemon as an Android service and keeps its foreground notification current.
 * onCreate shows the notification and creates a main-thread Handler. It then registers a local
 * receiver for notification-update and disconnect events, builds the network and screen monitors,
 * calls the SDK's onReset and registers an unexported receiver for the notification exit action.
 * Each onStartCommand refreshes the notification, queues a DaemonStartTask on the shared executor
 * and starts both monitors the first time it runs. onDestroy undoes the registrations, calls
 * onStop and posts a DaemonStopChecker to the handler. The notification reads connectionState,
 * statusMessage and killswitch, which the static setters change.
 */
package com.zaldera.speedifysdk;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.zaldera.sdk.AppLogger;
import app.zaldera.sdk.AppResourceIds;
import app.zaldera.sdk.AsyncBroadcastReceiver;
import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.DaemonBroadcastReceiver;
import app.zaldera.sdk.DaemonIntentReceiver;
import app.zaldera.sdk.DaemonStartTask;
import app.zaldera.sdk.DaemonStopChecker;
import app.zaldera.sdk.ExecutorHolder;
import app.zaldera.sdk.LocalBroadcasts;
import app.zaldera.sdk.NetworkMonitor;
import app.zaldera.sdk.PhoneStateMonitor;
import app.zaldera.sdk.ScreenStateMonitor;
import app.zaldera.sdk.TaskRemovedHandler;
import app.zaldera.sdk.VpnSdk;

import java.util.regex.Pattern;

public class DaemonService extends Service {

    public static final AppLogger LOG = new AppLogger(DaemonService.class);

    /**
     * These three fields are the notification inputs, starting as logged out, an empty message and
     * the killswitch off. Changing them shows nothing until updateForegroundNotification runs
     * again.
     */
    public ConnectionState connectionState = ConnectionState.LOGGED_OUT;
    public String statusMessage = "";
    public boolean killswitch = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Registered with LocalBroadcasts in onCreate and removed in onDestroy, so it only receives
     * in-app local broadcasts.
     */
    public AsyncBroadcastReceiver connectReceiver = new DaemonBroadcastReceiver(this);

    @Override
    public void onCreate() {
        super.onCreate();
        if (LOG.logger != null)
            LOG.logger.debug("onCreate");
        // Runs before any receiver or monitor is set up, so the notification first shows the
        // initial values of the state fields.
        updateForegroundNotification();
        // This is a main-looper handler. onDestroy needs it to post the stop checker, and
        // getHandler exposes it to other classes.
        handler = new Handler(Looper.getMainLooper());

        if (LOG.logger != null)
            LOG.logger.debug("Registering DaemonService Receivers");

        IntentFilter connectFilter = new IntentFilter();
        // One action name comes from a resource string and the other is the literal
        // disconnect-event-update; both are delivered to connectReceiver.
        connectFilter.addAction(getString(AppResourceIds.BROADCAST_UPDATE_FOREGOUND_NOTIFICATION));
        connectFilter.addAction("disconnect-event-update");
        LocalBroadcasts.register(connectReceiver, connectFilter);

        // The monitors are only constructed here. onStartCommand registers their receivers and
        // onDestroy stops them, so onDestroy depends on onCreate having reached this point.
        wifiMonitor = new NetworkMonitor(getApplicationContext());
        screenStateMonitor = new ScreenStateMonitor(getApplicationContext());

        try {
            // Any exception from the SDK callback is logged and not thrown, so service creation
            // carries on.
            VpnSdk instance = VpnSdk.getInstance(this);
            if (instance != null)
                instance.callback.onReset();
        } catch (Exception e) {
            if (LOG.logger != null)
                LOG.logger.error("failed in OnServiceCreate", e);
        }

        // The action is the package name plus .onNotificationExitAction, for example
        // com.example.app.onNotificationExitAction. RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering it.
        ContextCompat.registerReceiver(this, exitReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".onNotificationExitAction"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {

        if (LOG.logger != null)
            LOG.logger.debug("onDestroy");
        super.onDestroy();
        // stop the 'network monitor'

        wifiMonitor.stopMonitoring();
        screenStateMonitor.stop();

        // This pairs with the registerReceiver call in onCreate. Unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        unregisterReceiver(exitReceiver);
        if (connectReceiver != null) {
            LocalBroadcasts.unregister(connectReceiver);
        }
        try {
            VpnSdk instance = VpnSdk.getInstance();
            if (instance != null)
                instance.callback.onStop();
        } catch (Exception e) {
            if (LOG.logger != null)
                LOG.logger.error("failed in OnServiceDestroy", e);
        }
        // The counter is zeroed before the checker is posted. The checker runs on the main looper
        // 500 ms later, after this service has gone through onDestroy.
        stopCheckCount = 0;
        DaemonStopChecker stopper = new DaemonStopChecker(this);
        handler.postDelayed(stopper, 500);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        updateForegroundNotification();
        // Runs on every start command, redelivered ones included, on the shared executor rather
        // than the main thread.
        DaemonStartTask task = new DaemonStartTask(this, this);
        ExecutorHolder.executor.execute(task);

        // start wifi, connectivity and phone state monitoring once
        NetworkMonitor monitor = wifiMonitor;
        // The monitoring flag makes the registration below happen once per monitor, although
        // onStartCommand can run many times.
        if (!monitor.monitoring) {
            if (NetworkMonitor.log.logger != null)
                NetworkMonitor.log.logger.debug("Enabling wifi monitor");
            monitor.monitoring = true;
            monitor.resetLastType();
            monitor.context.registerReceiver(monitor.wifiReceiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
            monitor.context.registerReceiver(monitor.wifiReceiver, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
            monitor.context.registerReceiver(monitor.wifiReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            // RSSI broadcasts are only listened for below Android 10; MobileController reads Wi-Fi
            // signal strength from network capabilities on 10 and later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                monitor.context.registerReceiver(monitor.rssiReceiver, new IntentFilter("android.net.wifi.RSSI_CHANGED"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                monitor.phoneListener = new PhoneStateMonitor(monitor);
                TelephonyManager telephonyManager = (TelephonyManager) monitor.context.getSystemService(Context.TELEPHONY_SERVICE);
                // On Android 9 and later the listener also receives user mobile-data on/off
                // changes, OR-ed into the same events mask. On 6 to 8 it receives only data
                // connection state.
                int events = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PhoneStateListener.LISTEN_USER_MOBILE_DATA_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE : PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;
                telephonyManager.listen(monitor.phoneListener, events);
                if (NetworkMonitor.log.logger != null)
                    NetworkMonitor.log.logger.debug("Registering PhoneStateListener");
            }
        }

        // start screen on/off monitoring once
        ScreenStateMonitor screenMonitor = screenStateMonitor;
        // The same once-only guard applies to the screen monitor.
        if (!screenMonitor.monitoring) {
            if (ScreenStateMonitor.LOG.logger != null)
                ScreenStateMonitor.LOG.logger.debug("Enabling screen state monitor");
            screenMonitor.monitoring = true;
            // Seeds the current screen state before registering, so sendScreenState has a value even
            // if no broadcast has arrived.
            screenMonitor.screenOn = ((PowerManager) screenMonitor.context.getSystemService(Context.POWER_SERVICE)).isInteractive();
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction("android.intent.action.SCREEN_ON");
            screenFilter.addAction("android.intent.action.SCREEN_OFF");
            screenMonitor.context.registerReceiver(screenMonitor.receiver, screenFilter);
            // Sends the seeded state immediately, so the first value does not wait for a screen
            // broadcast.
            screenMonitor.sendScreenState();
        }

        // If the process is killed, Android restarts the service and redelivers the last intent,
        // which runs the start task again.
        return START_REDELIVER_INTENT;
    }

    /**
     * The run state codes are not consecutive: 0, 8, 16, 32 and 48, then 240 for CRASHED and 255
     * for EXITED.
     */
    public enum DaemonRunState {
        NOTRUNNING(0), PRESTART(8), STARTING(16), STARTED(32), STOPPING(48),
        CRASHED(0xf0), EXITED(0xff);

        public int code;

        DaemonRunState(int code) {
            this.code = code;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void startDaemon(Context context) {
        try {
            // Android 8 and later requires startForegroundService for a service that will go to
            // the foreground. Start failures are logged and not reported to the caller.
            Intent serviceIntent = new Intent(context, DaemonService.class);
            // triggers onStartCommand
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(serviceIntent);
            else
                context.startService(serviceIntent);
        } catch (Exception e) {
            if (LOG.logger != null)
                LOG.logger.error("failed to start velora service", e);
        }
    }

    public BroadcastReceiver exitReceiver = new DaemonIntentReceiver(this);
    public ScreenStateMonitor screenStateMonitor;
    public NetworkMonitor wifiMonitor;
    public Handler handler;


    /**
     * Zeroed in onDestroy before the DaemonStopChecker is posted.
     */
    public int stopCheckCount;

    /**
     * The framework's onTaskRemoved is invoked here. Cleanup is then queued on the shared executor
     * along with the force flag.
     */
    public void handleTaskRemoved(Intent rootIntent, boolean force) {
        super.onTaskRemoved(rootIntent);
        TaskRemovedHandler task = new TaskRemovedHandler(this, force, rootIntent, this);
        ExecutorHolder.executor.execute(task);
    }

    // called when the user removes the app's task from recents
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The framework path always passes force as false; handleTaskRemoved can also be called
        // directly with true.
        this.handleTaskRemoved(rootIntent, false);
    }

    /**
     * Synchronized, so concurrent calls, such as one made through updateForegroundNotificationFor
     * from another thread, run one at a time. Each call reads the three state fields as they are
     * at that moment.
     */
    public final synchronized void updateForegroundNotification() {
        try {
            VpnSdk instance = VpnSdk.getInstance(this);
            if (instance != null)
                instance.callback.showForegroundNotification(this, connectionState, statusMessage, killswitch);
        } catch (Exception e) {

            if (LOG.logger != null)
                LOG.logger.error("failed in UpdateForegroundNotification", e);
        }
    }

    // returns the part before the first '#', trimmed
    public final String stripComment(String line) {
        // Pattern.quote makes '#' match literally. For example, "a = 1 # note" gives "a = 1", and
        // a line with no '#' is only trimmed. The limit keeps empty parts, so "#" gives "".
        return line.split(Pattern.quote("#"), -1)[0].trim();
    }

    public static Handler getHandler(DaemonService service) {
        return service.handler;
    }

    public static String stripCommentFor(DaemonService service, String line) {
        return service.stripComment(line);
    }

    /**
     * These setters only store the value; the notification changes on the next
     * updateForegroundNotification call.
     */
    public static void setStatusMessage(DaemonService service, String statusMessage) {
        service.statusMessage = statusMessage;
    }

    public static void setConnectionState(DaemonService service, ConnectionState connectionState) {
        service.connectionState = connectionState;
    }

    public static void setKillswitch(DaemonService service, boolean killswitch) {
        service.killswitch = killswitch;
    }

    public static void updateForegroundNotificationFor(DaemonService service) {
        service.updateForegroundNotification();
    }

    public static AsyncBroadcastReceiver getConnectReceiver(DaemonService service) {
        return service.connectReceiver;
    }

    /**
     * Only replaces the field. Registration with LocalBroadcasts happens in onCreate, and
     * onDestroy unregisters whichever receiver is held at that time.
     */
    public static void setConnectReceiver(DaemonService service, AsyncBroadcastReceiver connectReceiver) {
        service.connectReceiver = connectReceiver;
    }

    public static NetworkMonitor getWifiMonitor(DaemonService service) {
        return service.wifiMonitor;
    }

    public static ScreenStateMonitor getScreenStateMonitor(DaemonService service) {
        return service.screenStateMonitor;
    }
}
