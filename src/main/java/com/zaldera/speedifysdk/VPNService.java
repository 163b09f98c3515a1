/*
 * Runs an Android VPN service that builds the tun interface from settings carried by start
 * intents, reports the tun descriptor or an error to the SDK core through sendCommand, and stops
 * itself once the interface goes away. onStartCommand sorts each request into a duplicate, a
 * settings change that forces a rebuild, or an Always-On launch; otherwise it stores the settings
 * and replaces the worker thread, whose run method calls openTunnel and blocks there. The static
 * tunInterface, guarded by tunLock, is shared by every path, and the worker's wait loop ends when
 * it becomes null. Socket descriptors given to protectSocket are remembered so they can be
 * protected again after a new interface is established, and a weak reference to the running
 * instance lets static callers reach the service.
 */
package com.zaldera.speedifysdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.core.content.ContextCompat;

import app.zaldera.sdk.AppLogger;
import app.zaldera.sdk.AppResourceIds;
import app.zaldera.sdk.AsyncBroadcastReceiver;
import app.zaldera.sdk.CloseTunnelReceiver;
import app.zaldera.sdk.ExecutorHolder;
import app.zaldera.sdk.LocalBroadcasts;
import app.zaldera.sdk.PreferencesStore;
import app.zaldera.sdk.RouteCalculator;
import app.zaldera.sdk.VpnSdk;
import app.zaldera.sdk.TaskRemovedExit;
import app.zaldera.sdk.VpnRevokedHandler;
import app.zaldera.sdk.VpnStopReceiver;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

public class VPNService extends VpnService implements Runnable {
    public static final AppLogger log = new AppLogger(VPNService.class);
    /**
     * Filled from the "dnsAddrs" extra in onStartCommand, which substitutes one default address
     * when the extra is missing or empty; openTunnel adds each entry as a DNS server.
     */
    public String[] dnsAddrs;
    /**
     * Together with the next three fields, the settings taken from the last start intent;
     * onStartCommand compares a new intent against them to decide whether a running tunnel must be
     * rebuilt, and openTunnel reads them under settingsLock.
     */
    public String ipv4Address;
    public String ipv6Address;
    public int ipv4Subnet;
    public int mtu;
    /**
     * Parsed from the "excludeAddr" extra; when non-empty and the default route is enabled,
     * openTunnel feeds them to RouteCalculator.aggregateRoutes and adds the resulting routes
     * instead of a plain default route.
     */
    public Vector<RouteCalculator.Cidr> excludedRoutes;

    /**
     * Handed to setConfigureIntent when the interface is established.
     */
    public PendingIntent configureIntent;

    /**
     * The worker currently executing run; it is only swapped or ended while threadLock is held.
     */
    public Thread tunThread;
    /**
     * The run thread that onStartCommand ends in order to start another. It leaves the flags, the
     * core and the service to its successor.
     */
    public volatile Thread replacedThread;
    /**
     * Serializes thread replacement in onStartCommand against thread shutdown in onDestroy, so two
     * workers never both survive.
     */
    public Object threadLock = new Object();
    /**
     * Guards tunInterface for the worker thread, start commands and static callers alike; it is
     * static because tunInterface is static.
     */
    public static Object tunLock = new Object();
    /**
     * Null means no tunnel; openTunnel's wait loop exits as soon as it sees null, so nulling it is
     * how a running tunnel is ended.
     */
    public static ParcelFileDescriptor tunInterface = null;
    /**
     * Every descriptor ever requested for protection, guarded by its own monitor; it is emptied
     * whenever the tunnel is closed or found dead.
     */
    public static Set<Integer> protectedSockets = new HashSet<>();

    /**
     * running is set when a start command is accepted and cleared by run unless the thread was
     * superseded; starting stays true from then until openTunnel reaches its wait loop.
     */
    public static volatile boolean running = false;
    public static volatile boolean starting = false;

    /**
     * When true, run skips the tun_closed command at shutdown; it is set through
     * setSuppressClosedCallback.
     */
    public boolean suppressClosedCallback = false;
    /**
     * Set by run and cleared at the end of run only if it still points at this instance; a weak
     * reference does not keep the service from being garbage collected.
     */
    public static WeakReference<VPNService> instanceRef;

    public static Object instanceLock = new Object();

    public Object settingsLock = new Object();

    /**
     * Registered for the close-tunnel local broadcast in onCreate and unregistered in onDestroy.
     */
    public AsyncBroadcastReceiver closeTunnelListener = new CloseTunnelReceiver(this);

    /**
     * Registered as not exported for the package's notification exit action, so only this app can
     * deliver it.
     */
    public BroadcastReceiver exitReceiver = new VpnStopReceiver(this);

    /**
     * The descriptor is recorded before checking for an interface, so even when this returns false
     * because no tunnel exists yet, protectAllSockets will protect it after the next establish.
     * The set's monitor is released before tunLock is taken, so the two locks are never held
     * together here.
     */
    public boolean protectFd(int fd) {
        synchronized (protectedSockets) {
            protectedSockets.add(fd);
        }
        synchronized (tunLock) {
            if (tunInterface != null) {
                if (!protect(fd)) {
                    log.logError("Failed to protect socket: " + fd);
                    return false;
                }
            } else {
                log.logDebug("mInterface is NULL, not protecting socket: " + this);
                return false;
            }
        }
        return true;
    }

    /**
     * Reapplies protect to each recorded descriptor after a new interface is established; a
     * failure is logged and the loop continues, and failed descriptors stay in the set.
     */
    public final void protectAllSockets() {
        synchronized (protectedSockets) {
            for (int socket : protectedSockets) {
                log.logDebug("Protecting socket: " + socket);
                if (!protect(socket)) {
                    log.logError("Failed to protect socket: " + socket);
                }
            }
        }
    }

    /**
     * Closing and nulling the interface is what makes the worker's wait loop exit. Protected
     * sockets are cleared even if close throws, so descriptors recorded for the old tunnel are not
     * reapplied to the next one.
     */
    public void closeTun() {
        if (log.logger != null) log.logger.debug("CloseTun");
        try {
            synchronized (tunLock) {
                if (tunInterface != null) {
                    if (log.logger != null) log.logger.debug("closing tun interface");

                    tunInterface.close();
                    tunInterface = null;
                }
            }
        } catch (Exception ex) {
            if (log.logger != null) log.logger.error("Exception closing tun: ", ex);
        }

        clearProtectedSockets();
    }

    /**
     * Sends report_tun_fd with the descriptor as a string and the literal error "null"; when
     * getTunFd returns -1 nothing is sent at all.
     */
    public final void notifyTunOpened() {
        if (log.logger != null) log.logger.debug("Tun Open!");

        try {

            int tunFd = getTunFd();
            if (tunFd > -1) {
                log.logDebug("Tun Fd: " + tunFd);

                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null) {
                    JSONObject json = new JSONObject();
                    json.put("tunfd", String.valueOf(tunFd));
                    json.put("error", "null");
                    sdk.sendCommand("report_tun_fd", json);
                }


            }

        } catch (Exception ex) {
            if (log.logger != null)
                log.logger.error("Exception calling TunOpened callback: ", ex);
        }
    }

    /**
     * Uses the same report_tun_fd command as notifyTunOpened with tunfd "-1", so the core receives
     * success and failure through one command.
     */
    public final void signalTunError(String errText) {
        log.logDebug("Tun Error: " + errText);

        try {
            VpnSdk sdk = VpnSdk.getInstance();
            if (sdk != null) {
                JSONObject json = new JSONObject();
                json.put("tunfd", "-1");
                json.put("error", errText);
                sdk.sendCommand("report_tun_fd", json);
            }
        } catch (Exception ex) {
            if (log.logger != null)
                log.logger.error("Exception calling SignalTunError callback: ", ex);
        }
    }

    /**
     * Returns -1 when there is no interface. If getFd throws, the interface is treated as already
     * closed: it is nulled and the protected set cleared, which also ends the wait loop in
     * openTunnel.
     */
    public final int getTunFd() {
        synchronized (tunLock) {
            if (tunInterface != null) {
                try {
                    return tunInterface.getFd();
                } catch (Exception ex) {
                    if (log.logger != null)
                        log.logger.error("mInterface is already closed, setting to null", ex);

                    tunInterface = null;
                    clearProtectedSockets();
                }
            }
        }
        return -1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (log.logger != null) log.logger.debug("onCreate");


        // The close-tunnel action name comes from a string resource, and the listener goes through
        // LocalBroadcasts rather than the system registry.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getString(AppResourceIds.BROADCAST_CLOSE_TUNNEL));
        LocalBroadcasts.register(closeTunnelListener, filter);

        ContextCompat.registerReceiver(this, exitReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".onNotificationExitAction"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Interrupting the worker makes its sleep throw, which closes the tunnel; the join is bounded
     * to 10 seconds, after which the reference is dropped whether or not the thread finished, and
     * the core is told the VPN is no longer running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (log.logger != null) log.logger.debug("onDestroy");

        LocalBroadcasts.unregister(closeTunnelListener);

        synchronized (threadLock) {
            if (tunThread != null) {
                if (log.logger != null)
                    log.logger.debug("ending previous tun thread in onDestroy");
                tunThread.interrupt();
                try {
                    tunThread.join(10000);
                } catch (Exception ex) {
                    if (log.logger != null)
                        log.logger.error("failed to join previously running vpn thread", ex);
                }
                tunThread = null;
            }
        }

        unregisterReceiver(exitReceiver);

        VpnSdk sdk = VpnSdk.getInstance();
        if (sdk != null) {
            sdk.setRunning(false);
        }
    }

    @Override
    public void onRevoke() {
        if (log.logger != null) log.logger.debug("VPN permission revoked");

        super.onRevoke();

        ExecutorHolder.executor.execute(new VpnRevokedHandler(this));
    }

    /**
     * Ignores a duplicate start while the tunnel is up or still starting, rebuilds when the
     * intent's settings differ, and otherwise restarts the worker. Example: running with mtu 1280
     * and an intent carrying mtu 1400 makes closeTun run, then the new settings are stored and the
     * old worker is replaced.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (log.logger != null) log.logger.debug("onStartcommand");
        if (running) {
            boolean tunUp = true;
            synchronized (tunLock) {
                if (tunInterface == null) {
                    // running with no interface but starting still set means the worker has not
                    // reached establish yet, so a second worker is not started.
                    if (starting) {
                        if (log.logger != null)
                            log.logger.debug("VPN in process of starting, ignoring duplicate start request");
                        return START_NOT_STICKY;
                    }
                    if (log.logger != null)
                        log.logger.debug("VPN interface was gone, will restart");
                    tunUp = false;
                }
            }

            if (intent != null) {
                String ipv4Addr = intent.getStringExtra("ipv4");
                String ipv6Addr = intent.getStringExtra("ipv6");
                // These defaults match the ones used when settings are stored below, so an intent
                // lacking the extras compares equal to settings that were also defaulted.
                int subnet = intent.getIntExtra("ipv4_subnet", 24);
                int desiredMtu = intent.getIntExtra("mtu", 1280);
                if (!equalsNullSafe(ipv4Address, ipv4Addr) ||
                        !equalsNullSafe(ipv6Address, ipv6Addr) ||
                        (ipv4Subnet != subnet) ||
                        (mtu != desiredMtu)) {
                    log.logDebug("VPN already running, but got new settings " + ipv4Addr + "/" + subnet + ", " + ipv6Addr + ", mtu " + desiredMtu);
                    closeTun();
                    tunUp = false;
                }
            }

            // Re-sends the existing descriptor so the caller still gets a report_tun_fd reply for
            // its request.
            if (tunUp) {
                if (log.logger != null)
                    log.logger.debug("VPN already running, ignoring start request");

                notifyTunOpened();
                return START_NOT_STICKY;
            }
        }

        // Both flags are set before the worker exists, so a start arriving before establish
        // finishes takes the starting branch above.
        running = true;
        starting = true;

        if (intent != null) {
            String action = intent.getAction();
            // A start with the VpnService SERVICE_INTERFACE action asks the core to auto-connect
            // and to enable startup connect instead of opening a tunnel; the flags are reset and
            // no worker is started.
            if (action != null && action.equals(SERVICE_INTERFACE)) {
                // service always on
                starting = false;
                running = false;
                if (log.logger != null) log.logger.debug("starting via Always On VPN");

                try {
                    VpnSdk sdk = VpnSdk.getInstance();
                    if (sdk != null) {
                        JSONObject json = new JSONObject();
                        json.put("server", "auto");
                        sdk.sendCommand("server_auto_connect", json);
                    }
                } catch (Exception ex) {
                    if (log.logger != null)
                        log.logger.error("Exception calling triggering connect from always on", ex);
                }

                try {
                    VpnSdk sdk = VpnSdk.getInstance();
                    if (sdk != null) {
                        JSONObject json = new JSONObject();
                        json.put("connect", true);
                        sdk.sendCommand("set_startup_connect", json);
                    }
                } catch (Exception ex) {
                    if (log.logger != null)
                        log.logger.error("Exception calling triggering connect from always on", ex);
                }
                return START_NOT_STICKY;
            }
        }

        if (intent != null) {
            // Settings are written under settingsLock so the worker building a tunnel never reads
            // a half-updated set.
            String[] newAddrs = intent.getStringArrayExtra("excludeAddr");
            synchronized (settingsLock) {
                ipv4Address = intent.getStringExtra("ipv4");
                ipv6Address = intent.getStringExtra("ipv6");
                ipv4Subnet = intent.getIntExtra("ipv4_subnet", 24);
                mtu = intent.getIntExtra("mtu", 1280);
                excludedRoutes = new Vector<>();
                if (newAddrs != null) {
                    for (int i = 0; i < newAddrs.length; i++) {
                        excludedRoutes.add(RouteCalculator.Cidr.parse(newAddrs[i]));
                    }
                } else {
                    if (log.logger != null)
                        log.logger.error("addrs is NULL in VPN start command");
                }

                // Example: a missing or zero-length "dnsAddrs" array leaves a single default
                // server.
                dnsAddrs = intent.getStringArrayExtra("dnsAddrs");
                if (dnsAddrs == null || dnsAddrs.length == 0) {
                    dnsAddrs = new String[]{"10.202.0.1"};
                }
            }
        } else {
            if (log.logger != null)
                log.logger.error("Got null intent for VPNService onStartCommand");
        }

        // A new worker is always started here, even when the intent was null and the previous
        // settings are reused.
        synchronized (threadLock) {
            if (tunThread != null) {
                if (log.logger != null)
                    log.logger.debug("ending previous tun thread in onStartCommand");
                // Recorded before the interrupt so the old run can tell it was superseded and skip
                // clearing the flags and stopping the service.
                replacedThread = tunThread;
                tunThread.interrupt();
                try {
                    tunThread.join(10000);
                } catch (Exception ex) {
                    if (log.logger != null)
                        log.logger.error("failed to join previously running vpn thread", ex);
                }
                tunThread = null;
            }
            tunThread = new Thread(this, "ZalderaVpnThread");
            tunThread.start();
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // A task removal from the system is handled without force; handleTaskRemoved takes the
        // flag for other callers.
        handleTaskRemoved(rootIntent, false);
    }


    @Override
    public void run() {
        try {
            synchronized (instanceLock) {
                instanceRef = new WeakReference<>(this);
            }
            if (log.logger != null)
                log.logger.debug("run:openingTunnel");

            PreferencesStore.putValue("vpn_revoked", 0);
            VpnSdk sdk = VpnSdk.getInstance();

            if (sdk != null) {
                sdk.setRunning(false);
            }

            if (log.logger != null) log.logger.debug("Calling OpenTun");

            openTunnel(false);

            if (log.logger != null) log.logger.debug("Cleaning up VPN Service");


        } catch (Exception ex) {
            if (log.logger != null) log.logger.error("Hit exception running VPN service", ex);
        }

        // Another instance may have published itself meanwhile, so the reference is cleared only
        // when it still points here.
        synchronized (instanceLock) {
            VPNService instance = instanceRef != null ? instanceRef.get() : null;
            if (instance == this) {
                instanceRef = null;
            }
        }

        // Compared with the thread executing run, so only the worker that onStartCommand
        // interrupted takes this exit; its successor's run finishes normally.
        if (replacedThread == Thread.currentThread()) {
            return;
        }

        starting = false;
        running = false;

        // tun_closed is sent with a null payload.
        if (!suppressClosedCallback) {
            if (log.logger != null) log.logger.debug("Tun Closed!");

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null) {
                    sdk.sendCommand("tun_closed", null);
                }
            } catch (Exception ex) {
                if (log.logger != null)
                    log.logger.error("Exception calling TunClosed callback: ", ex);
            }
        }

        // The service stops itself after every non-superseded run, including when establish
        // failed.
        stopSelf();
    }

    public final void clearProtectedSockets() {
        synchronized (protectedSockets) {
            protectedSockets.clear();
        }
    }

    /**
     * Reuses an interface that still has a valid descriptor; otherwise builds one from the stored
     * settings and preferences, establishes it, protects recorded sockets and reports the
     * descriptor. It is called again once with withoutIPv6 true when establish fails with IPv6
     * configured. Either way it then blocks until the interface is gone.
     */
    public void openTunnel(boolean withoutIPv6) {
        if (log.logger != null) log.logger.debug("Opening Tunnel");

        int tunFd = getTunFd();
        if (tunFd > -1) {
            log.logDebug("mInterface already opened with fd " + tunFd);
            notifyTunOpened();
        } else {
            boolean enableDefaultRoute = PreferencesStore.getBoolean("enable_default_route", true);
            boolean allowBypassVPN = PreferencesStore.getBoolean("allow_tunnel_bypass", false);
            boolean usingIPv6 = false;

            Builder builder = new Builder();
            synchronized (settingsLock) {
                // An MTU of zero or below, for example from an intent carrying 0, falls back to
                // 1280.
                if (mtu > 0) {
                    builder.setMtu(mtu);
                    log.logDebug("Setting MTU " + mtu);
                } else {
                    builder.setMtu(1280);
                    if (log.logger != null) log.logger.debug("Setting default MTU 1280");
                }

                if (ipv4Address != null && ipv4Address.length() != 0) {
                    builder.addAddress(ipv4Address, ipv4Subnet);
                    log.logDebug("Adding IPv4 address " + ipv4Address + "/" + ipv4Subnet);
                }

                // The prefix length is read after a slash. Example: "fd00::2/64" adds fd00::2 with
                // prefix 64; "fd00::2" keeps 80; "fd00::2/x" fails to parse, is logged and keeps
                // 80.
                if (!withoutIPv6 && ipv6Address != null && ipv6Address.length() != 0) {
                    int ipv6Subnet = 80;

                    String[] split = ipv6Address.split("/");
                    if (split.length > 1) {
                        try {
                            ipv6Subnet = Integer.parseInt(split[1]);
                        } catch (Exception ex) {
                            log.logException("Error parsing prefix from " + ipv6Address, ex);
                        }
                    }

                    builder.addAddress(split[0], ipv6Subnet);
                    log.logDebug("Adding IPv6 address " + ipv6Address);
                    usingIPv6 = true;
                }

                for (String dnsAddr : dnsAddrs) builder.addDnsServer(dnsAddr);

                // With the default route disabled no routes are added at all, so only traffic
                // matched by the address prefixes enters the tunnel.
                if (enableDefaultRoute) {
                    if (excludedRoutes != null && excludedRoutes.size() > 0) {
                        try {
                            RouteCalculator routeCalculator = new RouteCalculator();
                            log.logDebug("Using route exclusion for " + excludedRoutes.toString());
                            // Routes come from aggregating the excluded CIDRs, and the tunnel's
                            // own IPv4 subnet is added after them.
                            Vector<RouteCalculator.Cidr> routes = routeCalculator.aggregateRoutes(excludedRoutes);
                            for (int i = 0; i < routes.size(); i++) {
                                RouteCalculator.Cidr route = routes.elementAt(i);
                                log.logDebug("Adding route: " + route.address + "/" + route.prefix);
                                builder.addRoute(route.address, route.prefix);
                            }
                            String masked = maskAddress(ipv4Address, ipv4Subnet);
                            log.logDebug("Adding route: " + masked + "/" + ipv4Subnet);
                            builder.addRoute(masked, ipv4Subnet);
                        } catch (Exception ex) {
                            log.logException("Exception finding routes for " + excludedRoutes.toString(), ex);
                            builder.addRoute("0.0.0.0", 0);
                            builder.addRoute("::", 0);
                        }
                    } else {
                        if (log.logger != null)
                            log.logger.debug("No route exclusion, using normal default route");

                        // The IPv6 default route is added even when no IPv6 address was
                        // configured.
                        builder.addRoute("0.0.0.0", 0);
                        builder.addRoute("::", 0);
                    }
                }

                if (allowBypassVPN)
                    builder.allowBypass();

                // tell the system the VPN network is not metered (API 29+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    builder.setMetered(false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // The current network list is copied into an array through toNetworkArray,
                    // which also logs it.
                    Network[] networks = toNetworkArray(MobileController.activeNetworks);
                    builder.setUnderlyingNetworks(networks);
                }
            }

            try {
                // Each line of the returned text is a package name to keep out of the tunnel;
                // uninstalled packages are skipped silently, and if the whole step fails the
                // tunnel is still built without these exclusions.
                String rules = NativeCalls.getAppBlockerSettings();
                BufferedReader rdr = new BufferedReader(new StringReader(rules));

                for (String packageName = rdr.readLine(); packageName != null; packageName = rdr.readLine()) { //loop that reads package names from rules
                    try {
                        builder.addDisallowedApplication(packageName);
                    } catch (PackageManager.NameNotFoundException ex) {
                        // app is not installed, ignore
                    } catch (Exception ex) {
                        if (log.logger != null) log.logger.error("could disallow app", ex);
                    }
                }
            } catch (Exception ex) {
                if (log.logger != null) log.logger.error("failed to set app rules", ex);
            }

            if (log.logger != null) log.logger.debug("Creating Interface...");

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                String productName = "ZalderaSDK";
                if (sdk != null && sdk.productName != null) {
                    productName = sdk.productName;
                }
                synchronized (tunLock) {
                    // The session name defaults to "ZalderaSDK" unless the SDK provides a product
                    // name; establish returns null when the app is not prepared for VPN use.
                    tunInterface = builder.setSession(productName).setConfigureIntent(configureIntent).establish();
                }
            } catch (IllegalStateException ex) {
                // Retries only when IPv6 was added and this is not already the retry; the
                // recursive call performs the rest of the work, wait loop included, so this call
                // returns right after it.
                if (withoutIPv6 || !usingIPv6) throw ex;
                if (log.logger != null)
                    log.logger.error("failed to establish vpn, retrying without IPv6...");
                openTunnel(true);
                return;
            }

            if (log.logger != null) log.logger.debug("Done!");

            synchronized (tunLock) {
                // On a null interface an error is reported and the wait loop is skipped, so run
                // goes straight to clearing the flags and stopping the service.
                if (tunInterface == null) {
                    if (log.logger != null) log.logger.debug("interface Null");
                    signalTunError(getString(AppResourceIds.ZALDERA_VPN_INTERFACE_ERROR));
                    return;
                }
            }

            // Sockets are protected before the descriptor is reported, so any recorded before the
            // tunnel existed are protected by the time the core receives it.
            protectAllSockets();
            notifyTunOpened();
        }

        try {
            // From here on, a duplicate start command sees the tunnel as up. The loop polls every
            // 500 ms until tunInterface becomes null; an interrupt also ends it and closes the tunnel.
            starting = false;
            while (true) {
                synchronized (tunLock) {
                    if (tunInterface == null) {
                        break;
                    }
                }
                Thread.sleep(500);
            }
        } catch (InterruptedException ex) {
            closeTun();
        }
        if (log.logger != null)
            log.logger.debug("VPNService interface is down, service stopping");
    }

    /**
     * Logs each network and returns them in the list's order.
     */
    public static Network[] toNetworkArray(ArrayList<Network> networks) {
        StringBuilder builder = new StringBuilder();
        for (Network net : networks)
            builder.append(" " + net.toString());
        log.logDebug("Setting underlying networks to " + builder.toString());
        return networks.toArray(new Network[networks.size()]);
    }

    /**
     * Returns false without recording the descriptor when no live instance is published, so such a
     * socket is not reprotected later.
     */
    public static boolean protectSocket(int fd) {
        VPNService s = null;
        synchronized (instanceLock) {
            if (instanceRef != null) {
                s = instanceRef.get();
            }
        }
        if (s != null) {
            return s.protectFd(fd);
        } else {
            log.logError("VpnService not available to protect socket: " + fd);
            return false;
        }
    }

    /**
     * Does nothing below API 22 or when no live instance is published.
     */
    public static void applyUnderlyingNetworks(ArrayList<Network> underlyingNetworks) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            VPNService s = null;
            synchronized (instanceLock) {
                if (instanceRef != null)
                    s = instanceRef.get();
            }
            if (s != null)
                s.setUnderlyingNetworks(toNetworkArray(underlyingNetworks));
        }
    }

    /**
     * Returns the value it set.
     */
    public static boolean setSuppressClosedCallback(VPNService s, boolean set) {
        s.suppressClosedCallback = set;
        return set;
    }

    /**
     * Two nulls count as equal and a null never equals a non-null; otherwise the first argument's
     * equals decides.
     */
    public final boolean equalsNullSafe(Object a, Object b) {
        if (a == null && b != null) return false;
        if (a != null && b == null) return false;
        if (a == null) return true;
        return a.equals(b);
    }

    /**
     * Calls the platform handler first and then queues the exit work on the shared executor.
     */
    public void handleTaskRemoved(final Intent rootIntent, final boolean force) {
        super.onTaskRemoved(rootIntent);
        ExecutorHolder.executor.execute(new TaskRemovedExit(this, force, rootIntent));
    }

    public final String maskAddress(String addr, int maskLen) {
        try {
            Inet4Address inetAddr = (Inet4Address) Inet4Address.getByName(addr);
            byte[] address = inetAddr.getAddress();
            int intAddr = 0;
            for (int i = 0; i < 4; i++) {
                intAddr = (intAddr << 8) | (address[i] & 0x0ff);
            }

            int mask = (0xFFffFFff << (32 - maskLen));
            mask = 0 | mask;
            intAddr = mask & intAddr;
            for (int i = 0; i < 4; i++) {
                // Unpacks the integer most significant byte first, matching the order used when
                // packing.
                address[i] = (byte) ((intAddr >>> (24 - (i * 8))) & 0x0FF);
            }
            Inet4Address inetMasked = (Inet4Address) Inet4Address.getByAddress(address);
            return inetMasked.getHostAddress();
        } catch (UnknownHostException ex) {
            if (log.logger != null) log.logger.error("failed getting masked address", ex);
            return addr;
        }
    }
}
