/*
 * Robolectric tests check that the app asks ConnectivityManager for each transport and reports
 * networks and network changes to the engine as text commands. They also check that the networks
 * reach the tunnel builder as underlying networks. Each test signs in through helpers inherited
 * from HostedApp, starts recording commands, drives the network callbacks, and polls with
 * host.await because the results arrive asynchronously. One test installs a ConnectivityManager
 * shadow that throws SecurityException, to reach the write-settings prompt. Its static refuse flag
 * outlives the test, so that test clears it in a finally block.
 */
package com.zaldera.speedifysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.provider.Settings;

import com.zentevik.edgewise.MainActivity;

import host.Host;
import host.HostedApp;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import stubs.vpn.ShadowVpnServiceBuilder;

public class NetworksTest extends HostedApp {

    /** The system refuses network requests until the app may write system settings. */
    @Implements(ConnectivityManager.class)
    public static class ShadowRefusingConnectivityManager extends ShadowConnectivityManager {
        /**
         * Static, so it keeps its value from one test to the next until it is cleared. Volatile,
         * so a write from the test thread is visible to whichever thread calls requestNetwork.
         */
        static volatile boolean refuse;

        @Implementation
        @Override
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
            // When refuse is false, the call goes on to the standard shadow, which records the
            // callback so the test's callback(...) lookups can find it.
            if (refuse) {
                throw new SecurityException("WRITE_SETTINGS needed");
            }
            super.requestNetwork(request, callback);
        }
    }

    /**
     * Returns whether a network callback is registered for the transport name. callback signals
     * absence with an AssertionError, which becomes false here so the result can sit, negated or
     * not, inside await predicates.
     */
    private boolean requested(String transport) {
        try {
            return callback(transport) != null;
        } catch (AssertionError e) {
            return false;
        }
    }

    @Test
    public void networksReachTheEngineAndTheTunnel() {
        MainActivity main = signIn();
        // Right after sign-in, all four transports must already be requested.
        assertTrue(requested("Wi-Fi") && requested("Ethernet") && requested("Bluetooth") && requested("Cellular"));
        // Recording starts before the networks appear, so the handle report for Wi-Fi falls inside
        // the recording.
        List<String> sent = recordCommands();
        Network wifi = network("Wi-Fi", "wlan0");
        Network cell = network("Cellular", "rmnet0");
        // A plain string match, so the key order handle, ifname, type and the quoting must be
        // exactly as shown.
        assertTrue(sent.toString(), sent.toString().contains("report_network_handle {\"handle\":\"" + wifi.getNetworkHandle() + "\",\"ifname\":\"wlan0\",\"type\":\"Wi-Fi\"}"));
        connect();
        // The tunnel must list both networks as underlying, with Wi-Fi before Cellular.
        assertEquals(Arrays.asList(wifi, cell), Arrays.asList(ShadowVpnServiceBuilder.last.underlyingNetworks));
        assertTrue(host.await(() -> Host.texts(main).contains("Currently using Wi-Fi and Cellular"), 5000));
        // Losing Wi-Fi through its own callback should drop it from the status text, leaving only
        // Cellular.
        callback("Wi-Fi").onLost(wifi);
        assertTrue(host.await(() -> Host.texts(main).contains("Currently using Cellular"), 5000));
    }

    @Test
    public void mobileFollowsTheEngine() {
        signIn();
        network("Cellular", "rmnet0");
        List<String> sent = recordCommands();
        // Simulates the engine sending disable_mobile over the VPN-process socket: the first
        // argument is the command name, the second the raw message array.
        host.vpnProcessSocket.OnMessage("disable_mobile", "[\"disable_mobile\",{}]");
        assertTrue(host.await(() -> !requested("Cellular"), 5000));
        // Turning mobile off is reported as a Cellular handle of 0 with an empty interface.
        assertTrue(sent.toString(), sent.toString().contains("report_network_handle {\"handle\":\"0\",\"iface\":\"\",\"type\":\"Cellular\"}"));
        connect();
        // Connecting must request Cellular again even though the engine disabled it.
        assertTrue(requested("Cellular"));
    }

    @Test
    @Config(shadows = ShadowRefusingConnectivityManager.class)
    public void writeSettingsPromptWhenNetworksAreRefused() {
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the app see that it may not write system settings.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Set before launch, so the first network requests the app makes already throw.
        ShadowRefusingConnectivityManager.refuse = true;
        try {
            host.launch();
            assertTrue(host.await(() -> host.top() instanceof WriteSettingsDialog, 10000));
            // The positive button should send the system write-settings screen for this package.
            // host.external records intents leaving the app, so the last entry is that one.
            host.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
            Intent settings = host.external.get(host.external.size() - 1);
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
            // Granting the permission and lifting the refusal before the dialog resumes stands in
            // for the user coming back from system settings.
            shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            ShadowRefusingConnectivityManager.refuse = false;
            ActivityController<?> prompt = host.stack.get(host.stack.size() - 1);
            assertTrue(prompt.get() instanceof WriteSettingsDialog);
            // Pausing and resuming the dialog that is still on top is what should make the app
            // retry its network requests.
            prompt.pause().resume();
            assertTrue(host.await(() -> requested("Wi-Fi"), 5000));
            List<String> sent = recordCommands();
            network("Wi-Fi", "wlan0");
            assertTrue(sent.toString(), sent.toString().contains("report_network_handle"));
        } finally {
            // Cleared even when an assertion fails, so later tests in the same process are not
            // refused.
            ShadowRefusingConnectivityManager.refuse = false;
        }
    }

    @Test
    public void monitorsReportChangesToTheEngine() {
        signIn();
        List<String> sent = recordCommands();
        // The screen-off and connectivity broadcasts should each lead to a command for the engine.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Network wifi = network("Wi-Fi", "wlan0");
        // A Wi-Fi signal strength of -80 is expected to be reported as low_signal "true".
        callback("Wi-Fi").onCapabilitiesChanged(wifi, new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).setSignalStrength(-80).build());
        // All four commands must appear within 5 s. The recorded list is the failure message, so a
        // missing entry shows what was sent instead.
        assertTrue(sent.toString(), host.await(() -> sent.toString().contains("signal_screen_state {\"enabled\":false}")
                && sent.toString().contains("signal_network_change null") && sent.toString().contains("report_cell_network {")
                && sent.toString().contains("wifi_low_signal {\"low_signal\":\"true\"}"), 5000));
    }
}
