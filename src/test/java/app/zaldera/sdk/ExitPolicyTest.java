/*
 * Tests ExitPolicy.shouldExit against stored preferences and the effect of a swipe while
 * connected. Disconnected or unknown states exit unless killswitch or neverExitOnSwipe is set.
 * Connecting exits only with disconnect_on_exit, and neverExitOnSwipe overrides that.
 */
package app.zaldera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zaldera.speedifysdk.DaemonServiceTest;
import com.zentevik.edgewise.VPN;

import host.HostedApp;

import org.junit.Test;

public class ExitPolicyTest extends HostedApp {

    @Test
    public void disconnectedExitsUnlessKillswitchOrNeverExitOnSwipe() {
        assertTrue(ExitPolicy.shouldExit(null));
        // LOGGED_IN counts as disconnected here, just like having no stored state.
        PreferencesStore.putValue("vpnState", ConnectionState.LOGGED_IN.code);
        assertTrue(ExitPolicy.shouldExit(null));
        PreferencesStore.putValue("killswitch", true);
        assertFalse(ExitPolicy.shouldExit(null));
        PreferencesStore.putValue("killswitch", false);
        PreferencesStore.putValue("neverExitOnSwipe", true);
        assertFalse(ExitPolicy.shouldExit(null));
    }

    @Test
    public void connectedExitsOnlyWithDisconnectOnExit() {
        PreferencesStore.putValue("vpnState", ConnectionState.CONNECTING.code);
        assertFalse(ExitPolicy.shouldExit(null));
        PreferencesStore.putValue("disconnect_on_exit", true);
        assertTrue(ExitPolicy.shouldExit(null));
        // neverExitOnSwipe outweighs disconnect_on_exit.
        PreferencesStore.putValue("neverExitOnSwipe", true);
        assertFalse(ExitPolicy.shouldExit(null));
    }

    @Test
    public void swipeWhileConnectedKeepsTheTunnel() {
        signIn();
        connect();
        DaemonServiceTest.swipeAway(host);
        // Three service controllers remain registered after the swipe, and the SDK and CONNECTED
        // state are kept.
        assertEquals(3, host.services.size());
        assertNotNull(VpnSdk.getInstance());
        assertEquals(ConnectionState.CONNECTED, VPN.status);
    }
}
