package app.zaldera.sdk;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.zaldera.speedifysdk.DaemonService;
import com.zaldera.speedifysdk.Websocket;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Process-wide sdk singleton. It owns the websocket to the daemon, the exit broadcast receiver and
 * the stat scheduler, and each is guarded by its own lock object.
 */
public class VpnSdk {
    public static final AppLogger LOG = new AppLogger(VpnSdk.class);
    /**
     * Appended to the package name to form the exit action, so package com.example listens for
     * com.example.onNotificationExitAction.
     */
    private static final String BROADCAST_STOP_REQUESTED = ".onNotificationExitAction";

    // a separate static lock
    public static Object staticLock = new Object();
    /**
     * Every constructor overwrites this, so the newest object wins. startSdk only fills it when it
     * is empty, and destroy clears it only while it holds the object being destroyed.
     */
    public static VpnSdk instance = null;

    public static int defaultPort = 9330;
    /**
     * Null means not yet determined. Once set it is never recomputed, and while it is null every
     * check reports false.
     */
    public static Boolean vpnServiceProcess = null;
    /**
     * Holds the application context weakly; getContext returns null once it has been collected.
     */
    public WeakReference<Context> contextRef;
    public Object stateLock = new Object();
    public boolean running = false;
    public String productName;
    public int port;
    public Intent intent;
    public int notificationIcon;
    public DaemonCallbacks callback; // non-null if they setCallback
    public Object websocketLock = new Object();
    public ExitReceiver exitReceiver;
    /**
     * Single thread, so periodic stat subscriptions never run concurrently with each other.
     */
    public ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public ScheduledFuture<?> statFuture = null;
    public Object receiverLock = new Object();

    public Websocket websocket;

    /**
     * Takes the sdk key from the zaldera_sdk_name string resource, uses port 0 and a
     * NotificationPresenter callback, and throws if the resource is absent.
     */
    public VpnSdk(Context context) throws Exception {
        // used when the client did not create an sdk object itself
        this(context,
                context.getResources().getString(VpnSdk.resolveSdkNameResource(context)),
                0,
                new NotificationPresenter());
    }

    /**
     * Order matters. The instance is published first so getInstance works during setup,
     * preferences are initialised before the init task is queued, and startSdk comes last. A null
     * callback leaves the field unset.
     */
    public VpnSdk(Context context, String productName, int port, DaemonCallbacks callback) {
        synchronized (VpnSdk.staticLock) {
            VpnSdk.instance = this;
        }

        this.contextRef = new WeakReference<>(context.getApplicationContext());
        PreferencesStore.init(this.getContext());
        this.productName = productName;
        this.port = port;
        if (callback != null) {
            this.callback = callback;
        }

        this.intent = null;
        this.notificationIcon = NotificationDrawableIds.zaldera_notification_icon;
        DeferredStatusTask initTask = new DeferredStatusTask(this);
        ExecutorHolder.executor.execute(initTask);
        this.startSdk();
    }

    private static int resolveSdkNameResource(Context context) throws Exception {
        // getIdentifier returns 0 when the resource does not exist.
        int keyStringId = context.getResources().getIdentifier("zaldera_sdk_name", "string", context.getPackageName());
        if (keyStringId == 0) {
            Logger logger = LOG.logger;
            if (logger != null) {
                logger.error("tried to automatically create sdk object, but required resource `zaldera_sdk_name` not defined");
            }
            throw new Exception("Automatic Nimbly SDK creation requires a zaldera_sdk_name resource");
        }
        return keyStringId;
    }

    /**
     * Determines whether we are running in the background vpn service process.
     */
    public static boolean isVpnProcess(Application application) {
        // Application.getProcessName exists from API 28; earlier versions fall back to scanning
        // the running processes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            synchronized (VpnSdk.staticLock) {
                if (VpnSdk.vpnServiceProcess == null) {
                    String processName = Application.getProcessName();
                    // A null or empty name leaves the cache unset, so the next call tries again.
                    if (processName != null && !processName.equals("")) {
                        VpnSdk.vpnServiceProcess = processName.endsWith(":vpnservice");
                    }
                }

                return VpnSdk.vpnServiceProcess == null ? false : VpnSdk.vpnServiceProcess;
            }
        } else {
            return isVpnProcess((Context)application);
        }
    }

    /**
     * @return The sdk object if one has been created in the current application context, otherwise null
     */
    public static VpnSdk getInstance() {
        return getInstance(null);
    }

    /**
     * @return The thread-safe running state of this object
     */
    public boolean isRunning() {
        synchronized (this.stateLock) {
            return this.running;
        }
    }

    /**
     * Shuts the websocket down first so later sendCommand calls only log, then cancels the periodic
     * stat subscription, unregisters the exit receiver and clears the singleton if it is still this
     * object. Each step checks for null, so a second call skips what is already gone.
     */
    public void destroy() {
        Logger logger = LOG.logger;
        if (logger != null) {
            logger.debug("sdk destroyInternal");
        }

        synchronized (this.websocketLock) {
            if (this.websocket != null) {
                this.websocket.shutdown();
                this.websocket = null;
            }
        }

        if (this.statFuture != null) {
            this.statFuture.cancel(false);
            this.statFuture = null;
        }

        synchronized (this.receiverLock) {
            if (this.exitReceiver != null) {
                this.getContext().unregisterReceiver(this.exitReceiver);
                this.exitReceiver = null;
            }
        }

        synchronized (VpnSdk.staticLock) {
            if (VpnSdk.instance == this) {
                VpnSdk.instance = null;
            }
        }
    }

    public Context getContext() {
        return this.contextRef.get();
    }

    /// <summary>
    /// Connect automatically to a server chosen by the given mode
    /// </summary>
    public final void connectAuto(ConnectMode mode) {
        // A null mode throws here, before the try block.
        LOG.logDebug("connectAuto(" + mode.toString() + ")");
        try {
            JSONObject data = new JSONObject();
            switch (mode) {
                case CLOSEST:
                    data.put("server", "user");
                    break;
                case CLOSESTPUBLIC:
                    data.put("server", "userpublic");
                    break;
                case CLOSESTPRIVATE:
                    data.put("server", "userprivate");
                    break;
                case LAST:
                    data.put("server", "last");
                    break;
                case P2P:
                    data.put("server", "p2p");
                    break;
                case BYSETTING:
                    data.put("server", "auto");
                    break;
                // COUNTRYCITYSERVER and PROXY land here and send no command.
                default:
                    return;
            }

            // Failures while building or sending the payload are swallowed without logging.
            this.sendCommand("server_auto_connect", data);
        } catch (Exception e) {
        }
    }

    /// <summary>
    /// Connect to a server in the given country
    /// </summary>
    public final void connectByCountry(String country) {
        LOG.logDebug("connectByCountry(" + country + ")");
        try {
            JSONObject data = new JSONObject();
            data.put("server", country);
            this.sendCommand("server_auto_connect", data);
        } catch (Exception e) {
        }
    }

    /// <summary>
    /// Disconnect from the servers
    /// </summary>
    public final void disconnect() {
        Logger logger = LOG.logger;
        if (logger != null) {
            logger.debug("disconnect()");
        }
        // This command carries no payload.
        this.sendCommand("server_disconnect", null);
    }

    /// <summary>
    /// Start or stop stat reporting and provide your desired average periods
    /// </summary>
    public final void subscribeStats(boolean enable, List<Long> periods) {
        try {
            // Any previous periodic subscription is cancelled without interrupting a run already
            // in progress.
            if (this.statFuture != null) {
                this.statFuture.cancel(false);
                this.statFuture = null;
            }
        } catch (Exception e) {
        }

        try {
            // If enable is false, this sends a single stat_subscribe with enable false. If enable
            // is true, it schedules StatSubscriber, which sends enable true immediately and then
            // every 45 seconds. Null or empty periods omit the periods key.
            if (!enable) {
                JSONObject data = new JSONObject();
                data.put("enable", false);
                if (periods != null && periods.size() != 0) {
                    JSONArray periodsArray = new JSONArray();
                    for (Long p : periods) {
                        periodsArray.put(p);
                    }

                    data.put("periods", periodsArray);
                }

                this.sendCommand("stat_subscribe", data);
            } else if (enable) {
                this.statFuture =
                        this.scheduler.scheduleAtFixedRate(
                                new VpnSdk.StatSubscriber(periods),
                                0,
                                45,
                                TimeUnit.SECONDS
                        );
            }
        } catch (Exception e) {
        }
    }

    public final void setSecondarySpeedActivation(double speed) {
        try {
            JSONObject data = new JSONObject();
            data.put("speed", speed);
            this.sendCommand("set_connection_secondary_speed_activation", data);
        } catch (Exception e) {
        }
    }

    public final void checkAccount(String username) {
        try {
            JSONObject data = new JSONObject();
            data.put("username", username);
            this.sendCommand("account_check", data);
        } catch (Exception e) {
        }
    }

    public final void createAccount(String username, String password) {
        try {
            JSONObject data = new JSONObject();
            data.put("username", username);
            data.put("password", password);
            this.sendCommand("account_create", data);
        } catch (Exception e) {
        }
    }

    public final void login(String username, String password) {
        LOG.logDebug("login(" + username + ")");
        try {
            JSONObject data = new JSONObject();
            data.put("username", username);
            data.put("password", password);
            this.sendCommand("login", data);
        } catch (Exception e) {
        }
    }

    public final void setNetworkLimit(String guid) {
        try {
            JSONObject data = new JSONObject();
            data.put("network", guid);
            data.put("max", 0L); // resets the limit back to 0
            data.put("resetDay", 0L);
            this.sendCommand("set_network_limit", data);
        } catch (Exception e) {
        }
    }

    public final void setNetworkDailyLimit(String guid) {
        try {
            JSONObject data = new JSONObject();
            data.put("network", guid);
            data.put("max", 0L); // resets the limit back to 0
            this.sendCommand("set_network_daily_limit", data);
        } catch (Exception e) {
        }
    }

    public final void setCallback(DaemonCallbacks callback) {
        // A null argument is ignored, so the callback can be replaced but never cleared.
        if (callback != null) {
            this.callback = callback;
        }
    }

    public void setRunning(boolean running) {
        synchronized (this.stateLock) {
            this.running = running;
        }
    }

    /**
     * Asks the daemon to resend its current state. The vendor, proxy, firewall and safe browsing
     * requests are each wrapped, so an exception from one does not skip the rest.
     */
    public final void requestStates() {
        // manually ask for the state we're interested in
        this.sendCommand("request_current_state", null);
        this.sendCommand("request_connected_server", null);
        this.sendCommand("request_accounting_data", null);
        this.sendCommand("request_networks", null);
        this.sendCommand("request_directory", null);
        this.sendCommand("request_connection_settings", null);
        this.sendCommand("request_privacy_settings", null);
        try {
            this.sendCommand("request_vendor_local_settings", null);
        } catch (Exception e) {
        }

        try {
            this.sendCommand("request_vendor_remote_settings", null);
        } catch (Exception e) {

        }

        try {
            this.sendCommand("request_vendor_user_data", null);
        } catch (Exception e) {
        }

        try {
            this.sendCommand("request_localproxy_settings", null);
        } catch (Exception e) {
        }

        try {
            this.sendCommand("request_firewall_settings", null);
        } catch (Exception e) {
        }

        try {
            this.sendCommand("request_safe_browsing_settings", null);
        } catch (Exception e) {
        }

        try {
            this.sendCommand("request_safe_browsing_stats", null);
        } catch (Exception e) {
        }

        this.sendCommand("request_directory_url", null);
    }

    /**
     * Can run repeatedly because the receiver and websocket are created only when absent. In the
     * app process every call installs the certificate and starts the daemon; the vpn process gets
     * a MobileWebsocket instead of the report handler.
     */
    public final void startSdk() {
        // allow creating the instance
        synchronized (VpnSdk.staticLock) {
            if (VpnSdk.instance == null) {
                VpnSdk.instance = this;
            }
        }

        if (!isVpnProcess(this.getContext())) {
            CertInstaller.installCertAsync(this.getContext());
            Logger logger = LOG.logger;
            if (logger != null) {
                logger.debug("About to kick off daemon service");
            }
            DaemonService.startDaemon(this.getContext());

            synchronized (this.receiverLock) {
                if (this.exitReceiver == null) {
                    this.exitReceiver = new VpnSdk.ExitReceiver();
                    ContextCompat.registerReceiver(
                            this.getContext(),
                            this.exitReceiver,
                            new IntentFilter(this.getContext().getPackageName() + BROADCAST_STOP_REQUESTED),
                            ContextCompat.RECEIVER_NOT_EXPORTED
                    );
                }
            }
        }

        synchronized (this.websocketLock) {
            if (this.websocket == null) {
                if (!isVpnProcess(this.getContext())) {
                    this.websocket = new WebsocketReportHandler();
                } else {
                    this.websocket = new MobileWebsocket();
                }
                this.websocket.start();
            }
        }
    }

    /**
     * Call to retrieve the sdk singleton, creating one from the given context if none exists yet.
     *
     * @param context an Android context used to create the sdk when none exists yet
     * @return the sdk object, or null if none exists and one could not be created
     */
    public static VpnSdk getInstance(Context context) {
        // Only the lookup holds the lock. Construction runs outside it, and the new object
        // registers itself as the instance.
        synchronized (staticLock) {
            if (instance != null) {
                return instance;
            }
        }

        // With a null context nothing is created and null is returned.
        if (context != null) {
            try {
                // create a new sdk instance with all defaults by context
                return new VpnSdk(context.getApplicationContext());
            }
            catch (Exception e) {
                Logger logger = LOG.logger;
                if (logger != null) {
                    logger.error("failed to automatic create sdk object", e);
                }
            }
        }

        // a client has not created the sdk and is attempting to get a new one from within a new context
        Logger logger = LOG.logger;
        if (logger != null) {
            logger.error("getInstance returning null");
        }
        return null;
    }

    /**
     * Determines whether we are running in the background vpn service process
     * by looking up the name of the current process among the running app processes.
     */
    public static boolean isVpnProcess(Context context) {
        // Finds this process's name by matching its pid among the running app processes. A failed
        // lookup is logged and leaves the cache null, so a later call retries.
        synchronized (VpnSdk.staticLock) {
            if (VpnSdk.vpnServiceProcess == null) {
                try {
                    int myPid = android.os.Process.myPid();
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    String processName = "";
                    if (activityManager != null) {
                        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
                        if (processes != null) {
                            for (ActivityManager.RunningAppProcessInfo info : processes) {
                                if (info.pid == myPid) {
                                    processName = info.processName;
                                    break;
                                }
                            }
                        }
                    }

                    if (processName != null && !processName.equals("")) {
                        VpnSdk.vpnServiceProcess = processName.endsWith(":vpnservice");
                    }
                } catch (Exception e) {
                    Logger logger = LOG.logger;
                    if (logger != null) {
                        logger.error("failed checking for background process", e);
                    }
                }
            }

            return VpnSdk.vpnServiceProcess == null ? false : VpnSdk.vpnServiceProcess;
        }
    }

    /**
     * Holding websocketLock keeps the socket from being swapped or shut down mid-send. With no
     * socket, the command is logged and dropped.
     */
    public final void sendCommand(String cmd, Object data) {
        synchronized (this.websocketLock) {
            if (this.websocket != null) {
                this.websocket.send(cmd, data);
            } else {
                LOG.logError("websocket was null trying to send " + cmd);
            }
        }
    }

    public final String getVersion() {
        return "10.7.1.10263";
    }

    /**
     * Tears the singleton down when the notification exit broadcast arrives; with no instance it
     * does nothing.
     */
    private static class ExitReceiver extends AsyncBroadcastReceiver {
        @Override
        public void handleReceive(Context context, Intent intent) {
            Logger logger = VpnSdk.LOG.logger;
            if (logger != null) {
                logger.debug("sdk received exit broadcast");
            }

            VpnSdk sdk = VpnSdk.getInstance();
            if (sdk != null) {
                sdk.destroy();
            }
        }
    }

    /**
     * Exceptions are swallowed inside run because an escaping exception would stop
     * scheduleAtFixedRate from running it again.
     */
    class StatSubscriber implements Runnable {
        public List<Long> periods;

        public StatSubscriber(List<Long> periods) {
            this.periods = periods;
        }

        @Override
        public void run() {
            try {
                JSONObject data = new JSONObject();
                data.put("enable", true);
                if (this.periods != null && this.periods.size() != 0) {
                    JSONArray periodsArray = new JSONArray();
                    for (Long p : this.periods) {
                        periodsArray.put(p);
                    }

                    data.put("periods", periodsArray);
                }

                VpnSdk.this.sendCommand("stat_subscribe", data);
            } catch (Exception e) {
            }

        }
    }
}
