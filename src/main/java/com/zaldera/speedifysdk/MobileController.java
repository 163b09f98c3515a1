/*
 * A service that watches Wi-Fi, Ethernet, Bluetooth and cellular networks through one
 * TransportNetworkCallback per transport, stored in callbacks under the transport constant.
 * enableTransport hands each transport to a TransportCallbackTask on the shared executor.
 * Available and lost events add or remove networks in the static activeNetworks list, and every
 * change pushes the whole list to VPNService.applyUnderlyingNetworks. Other event work goes to
 * executor tasks. On Android 10 and later, a Wi-Fi signal crossing -67 dBm is reported to the SDK
 * as wifi_low_signal. The destroyed flag is set in onDestroy and cleared by an enable start, and
 * while it is set most callback handlers return early.
 */
package com.zaldera.speedifysdk;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.IBinder;
import android.util.LongSparseArray;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.zaldera.sdk.AppLogger;
import app.zaldera.sdk.ControllerReceiver;
import app.zaldera.sdk.ForegroundStopTask;
import app.zaldera.sdk.NetworkAvailableTask;
import app.zaldera.sdk.NetworkLostTask;
import app.zaldera.sdk.VpnSdk;
import app.zaldera.sdk.TransportCallbackTask;
import app.zaldera.sdk.ExecutorHolder;

import java.util.ArrayList;

import org.json.JSONObject;

public class MobileController extends Service {
    public static final AppLogger LOG = new AppLogger(MobileController.class);
    /**
     * Static, so every controller instance shares it; the contains checks below keep each network
     * in the list at most once.
     */
    public static ArrayList<Network> activeNetworks = new ArrayList<>();

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public class TransportNetworkCallback extends ConnectivityManager.NetworkCallback {
        public TransportNetworkCallback(String fromTransport) {
            transport = fromTransport;
        }

        public String transport;
        public Network network;
        public final MobileController controller = MobileController.this;
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onAvailable(Network network) {
            // Events arriving after onDestroy are dropped until the next enable start clears the
            // flag.
            if (destroyed) {
                return;
            }
            LOG.logDebug("Network available: network handle = " + network.toString() + ": " + network.toString());

            // The network this callback held before is removed first, so each callback contributes
            // at most one network to activeNetworks. On the first event the field is null and
            // onNetworkLost returns at once. Both calls push the list to VPNService.
            MobileController.this.onNetworkLost(this.network);
            this.network = network;
            MobileController.this.onNetworkAvailable(network);

            // Further handling of the new network runs on the shared executor, off the callback
            // thread.
            NetworkAvailableTask task = new NetworkAvailableTask(this, network);
            ExecutorHolder.executor.execute(task);
        }

        @Override
        public void onLosing(@NonNull Network network, int maxMsToLive) {
            if (destroyed) {
                return;
            }
            LOG.logDebug("onLosing: " + network.toString() + ", " + maxMsToLive);
        }

        @Override
        public void onLost(@NonNull Network network) {
            if (destroyed)
                return;

            LOG.logDebug("onLost: " + network.toString());

            // Removes the network stored by the latest onAvailable, not the one passed in. The
            // passed network goes to NetworkLostTask, and the stored field stays set.
            MobileController.this.onNetworkLost(this.network);

            NetworkLostTask task = new NetworkLostTask(this, network);
            ExecutorHolder.executor.execute(task);
        }

        @Override
        public void onUnavailable() {
            // Unlike the other handlers, this one has no destroyed check, and it acts only if a
            // network was stored.
            if (network != null) {
                LOG.logDebug("onUnavailable: " + network.toString());
                MobileController.this.onNetworkLost(network);
            }
        }



        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            if (destroyed)
                return;

            LOG.logDebug("onLinkPropertiesChanged: " + network.toString() + ", " + linkProperties.toString());
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            if (destroyed)
                return;
            LOG.logDebug("Network capabilities changed: " + network.toString() + ", " + networkCapabilities.toString());

            // Signal strength is read from the capabilities only on Android 10 and later, and only
            // for Wi-Fi.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    int previousValue = signalLevel;
                    // A reading above -67 dBm counts as good (1) and anything else as low (0); for
                    // example, -60 gives 1 and -70 gives 0. signalLevel starts at -1, so the first
                    // Wi-Fi reading after onCreate always differs from it and is reported.
                    if (networkCapabilities.getSignalStrength() > -67) {
                        signalLevel = 1;
                    }
                    else {
                        signalLevel = 0;
                    }
                    LOG.logDebug("Wi-Fi network, signal strength = " + networkCapabilities.getSignalStrength());
                    // Only a change of level is sent, so repeated readings on the same side of the
                    // threshold send nothing.
                    if ((previousValue != signalLevel)) {
                        boolean lowSignal = (signalLevel == 1) ? false : true;
                        try {
                            VpnSdk instance = VpnSdk.getInstance();
                            if (instance != null) {
                                JSONObject obj = new JSONObject();
                                // The flag is sent as the string "true" or "false", not as a JSON
                                // boolean. A send failure is logged, and the new level is kept.
                                obj.put("low_signal", String.valueOf(lowSignal));
                                instance.sendCommand("wifi_low_signal", obj);
                            }
                        } catch (Exception e) {
                            if (LOG.logger != null) {
                                LOG.logger.error("Error signaling wifi low signal", e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by every callback of this controller, and -1 until the first Wi-Fi reading.
     */
    public int signalLevel;
    /**
     * These are boxed Booleans that stay null until onCreate assigns them.
     */
    public Boolean destroyed;
    public Boolean stopping;
    public LongSparseArray<String> handleNames;

    /**
     * A key present for a transport constant means that transport is enabled; enableCellRequest
     * and disableCellRequest test for the cellular key.
     */
    public SparseArray<TransportNetworkCallback> callbacks;

    public BroadcastReceiver exitReceiver = new ControllerReceiver(this);

    @Override
    public void onCreate() {
        if (LOG.logger != null)
            LOG.logger.debug("Creating mobile controller");

        stopping = false;
        destroyed = false;

        signalLevel = -1;
        handleNames = new LongSparseArray<>();
        callbacks = new SparseArray<>();

        ContextCompat.registerReceiver(this, exitReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".onNotificationExitAction"), ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @Override
    public void onDestroy() {
        if (LOG.logger != null)
            LOG.logger.debug("MobileController onDestroy");

        destroyed = true;
        // destroyed is set before unregistering, so events that race with teardown are ignored.
        // Each unregister also drops that callback's network from activeNetworks.
        removeAllNetworkRequests();

        unregisterReceiver(exitReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // An enable start adds Wi-Fi, Ethernet and Bluetooth only when no callback exists yet,
            // then requests cellular. Any other start, including one with no action, only disables
            // cellular. enableTransport just queues a task and does not add to callbacks itself.
            if (action != null && action.equals("enable")) {
                destroyed = false;
                if (callbacks.size() == 0) {
                    enableTransport(NetworkCapabilities.TRANSPORT_WIFI, "Wi-Fi");
                    enableTransport(NetworkCapabilities.TRANSPORT_ETHERNET, "Ethernet");
                    enableTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH, "Bluetooth");
                }
                enableCellRequest();
            } else {
                disableCellRequest();
            }
        } else {
            if (LOG.logger != null)
                LOG.logger.error("MobileController received null Intent in onStartCommand");
        }
        // After a kill, Android restarts the service with a null intent, which only logs.
        return START_STICKY;
    }

    public void handleTaskRemoved(Intent rootIntent, boolean force) {
        ForegroundStopTask task = new ForegroundStopTask(this, force, rootIntent);
        ExecutorHolder.executor.execute(task);
    }

    // called when the user removes the app's task from recents
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        this.handleTaskRemoved(rootIntent, false);
    }

    public final void enableTransport(int transport, String transportName) {
        TransportCallbackTask task = new TransportCallbackTask(this, transport, transportName);
        ExecutorHolder.executor.execute(task);
    }

    public final void disableTransport(int transport) {
        // indexOfKey is negative for a missing key, so an unknown transport does nothing.
        if (callbacks.indexOfKey(transport) > -1) {
            LOG.logDebug("Removing callback for transport " + transport);
            TransportNetworkCallback callback = callbacks.get(transport);
            unregisterCallback(callback);
            callbacks.remove(transport);
        }
    }

    public void enableCellRequest() {
        if (LOG.logger != null)
            LOG.logger.debug("Mobile controller enable cell request");
        // Prevents a second cellular callback when one is already present.
        if (callbacks.indexOfKey(NetworkCapabilities.TRANSPORT_CELLULAR) > -1) {
            if (LOG.logger != null)
                LOG.logger.debug("Mobile network already enabled");
            return;
        }
        if (LOG.logger != null)
            LOG.logger.debug("Enabling mobile network");
        enableTransport(NetworkCapabilities.TRANSPORT_CELLULAR, "Cellular");
    }

    public void disableCellRequest() {
        if (LOG.logger != null)
            LOG.logger.debug("Mobile controller disable cell request");
        if (callbacks.indexOfKey(NetworkCapabilities.TRANSPORT_CELLULAR) < 0) {
            if (LOG.logger != null)
                LOG.logger.debug("Cellular not enabled");
            return;
        }
        if (LOG.logger != null)
            LOG.logger.debug("Disabling mobile network request");

        disableTransport(NetworkCapabilities.TRANSPORT_CELLULAR);

        try {
            VpnSdk instance = VpnSdk.getInstance();
            if (instance != null) {
                JSONObject obj = new JSONObject();
                // Once cellular is disabled, the SDK is told with handle "0", an empty interface
                // name and type Cellular.
                obj.put("handle", "0");
                obj.put("iface", "");
                obj.put("type", "Cellular");
                instance.sendCommand("report_network_handle", obj);
            }
        } catch (Exception e) {
            if (LOG.logger != null) {
                LOG.logger.error("failed to send mobile lost message", e);
            }
        }
    }

    public void onNetworkAvailable(Network network) {
        if (network == null) {
            return;
        }
        // Network equality is by network id, so a repeated report of the same network is not added
        // twice.
        if (activeNetworks.contains(network) == false) {
            activeNetworks.add(network);
        }
        this.notifyVpnService();
    }

    public void onNetworkLost(Network network) {
        if (network == null) {
            return;
        }
        if ((activeNetworks.contains(network) == true)) {
            activeNetworks.remove(network);
        }
        this.notifyVpnService();
    }

    public void notifyVpnService() {
        // The full list is passed on every change, not just the difference.
        VPNService.applyUnderlyingNetworks(activeNetworks);
    }

    public final void unregisterCallback(TransportNetworkCallback cb) {
        if (cb == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            if (LOG.logger != null) {
                LOG.logger.error("ConnectivityManager is null, cannot unregister network callback");
            }
            return;
        }
        try {
            // unregisterNetworkCallback throws IllegalArgumentException for a callback that is not
            // registered, and that case is ignored without logging.
            cm.unregisterNetworkCallback(cb);
        } catch (IllegalArgumentException e) {
            ;
        }
        catch (Exception e) {
            if (LOG.logger != null)
                LOG.logger.error("Exception unregistering netCallback", e);
        }
        // Reached even when unregistering threw, so the callback's network still leaves
        // activeNetworks. A null network returns early inside onNetworkLost.
        onNetworkLost(cb.network);
    }

    public final void removeAllNetworkRequests() {
        if (LOG.logger != null)
            LOG.logger.debug("Removing all network requests");
        // unregisterCallback does not change callbacks, so the indexes stay valid until the clear
        // after the loop.
        for (int i = 0; i < callbacks.size(); i++) {
            int key = callbacks.keyAt(i);
            unregisterCallback(callbacks.get(key));
        }
        callbacks.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static LongSparseArray<String> getHandleNames(MobileController controller) {
        return controller.handleNames;
    }

    public static SparseArray<TransportNetworkCallback> getCallbacks(MobileController controller) {
        return controller.callbacks;
    }

    public static Boolean getDestroyed(MobileController controller) {
        return controller.destroyed;
    }

    public static void setDestroyed(MobileController controller, Boolean destroyed) {
        controller.destroyed = destroyed;
    }

    public static void setStopping(MobileController controller, Boolean stopping) {
        controller.stopping = stopping;
    }

    public static void removeAllRequestsFor(MobileController controller) {
        controller.removeAllNetworkRequests();
    }

    public static void disableTransportFor(MobileController controller, int transport) {
        controller.disableTransport(transport);
    }
}
