/*
 * Robolectric tests of the main screen, run through the inherited host helpers. The tests sign in,
 * bring networks up and down on the app's own network callbacks, connect and disconnect, and read
 * the status, time-left, failover and share views. Two tests skip the live engine and drive
 * MainActivity's update methods with hand-built SDK objects. The private builders at the end make
 * those objects: NetworkInfo by type, enabled ServerEntry rows with a byte rate, ConnectionStats
 * lists, and TimeWindows built from period/failover pairs.
 */
package com.zentevik.edgewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Network;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.NetworkInfo;
import app.zaldera.sdk.NetworkType;
import app.zaldera.sdk.PreferencesStore;
import app.zaldera.sdk.ServerEntry;
import app.zaldera.sdk.ConnectionStats;
import app.zaldera.sdk.TimeWindows;
import app.zaldera.sdk.TunnelStats;

import host.HostedApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class MainScreenTest extends HostedApp {

    @Test
    public void mainScreenFollowsTheEngineStates() {
        MainActivity main = signIn();
        assertEquals("Tap the button to connect", main.statusText.getText().toString());
        assertTrue(main.tapArrow.isShown() && main.tapArrow.getAnimation() != null);
        List<String> shown = new ArrayList<>();
        // Records each status text once per run of repeats, so a setText with an unchanged string
        // adds nothing and the list holds the sequence of states.
        main.statusText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(s.toString())) {
                    shown.add(s.toString());
                }
            }
            public void afterTextChanged(Editable s) {}
        });
        // A network must be up before connecting, and its name feeds the "Currently using Wi-Fi"
        // status.
        network("Wi-Fi", "wlan0");
        connect();
        assertTrue(main.connectedText.isShown() && !main.tapArrow.isShown());
        disconnect(main);
        // The watcher sees the connecting message, the network status, the disconnecting message
        // and the idle prompt, each once.
        assertEquals("[Finding the fastest server…, Currently using Wi-Fi, Disconnecting…, Tap the button to connect]", shown.toString());
        assertTrue(main.disconnectedText.isShown() && main.tapArrow.isShown());
        // Logging in with bad credentials drives the engine to LOGGED_OUT, which the status text
        // reports as not signed in.
        VPN.zalderaClient.login("someone.else@accounts.example", "wrong");
        awaitState(ConnectionState.LOGGED_OUT);
        host.settle();
        assertEquals("Not signed in", main.statusText.getText().toString());
    }

    @Test
    public void connectedFreePlanShowsTimeLeftNetworksAndFailovers() {
        MainActivity main = signIn();
        Network wifi = network("Wi-Fi", "wlan0");
        connect();
        network("Cellular", "rmnet0");
        assertEquals("Currently using Wi-Fi and Cellular", main.statusText.getText().toString());
        // The free plan starts just under an hour: more than 3540 and at most 3600 seconds, e.g.
        // "00:59:58" parses to 3598.
        int start = seconds(main.timeLeftText.getText().toString());
        assertTrue(start > 59 * 60 && start <= 3600);
        // Idling the main looper for 125 seconds runs the countdown's ticks, so 3598 should read
        // about 3473; the delta of 1 allows for a tick boundary.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        assertEquals(start - 125, seconds(main.timeLeftText.getText().toString()), 1);
        // Losing Wi-Fi while Cellular is also up counts as one failover, shown zero-padded as
        // "01", and drops Wi-Fi from the status.
        callback("Wi-Fi").onLost(wifi);
        host.settle();
        assertEquals("01", main.failoversText.getText().toString());
        assertEquals("Currently using Cellular", main.statusText.getText().toString());
    }

    @Test
    public void shareButtonAndBragBlockOpenTheShareChooser() {
        MainActivity main = signIn();
        Network wifi = network("Wi-Fi", "wlan0");
        network("Cellular", "rmnet0");
        connect();
        host.tap(main.shareButton);
        assertEquals(main.getString(R.string.share_text), sharedText());
        // One failover in this session, then a reconnect; the extra second after disconnect clears
        // the connect button's double-tap guard for the next tap.
        callback("Wi-Fi").onLost(wifi);
        host.settle();
        disconnect(main);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        connect();
        assertTrue(main.connectionsBragContent.isShown());
        host.tap(main.connectionsBragContent);
        // The brag block puts the padded failover count in front of the same share text.
        assertEquals("01 network drops handled without losing your connection. " + main.getString(R.string.share_text), sharedText());
    }

    @Test
    public void usageTextNamesTheNetworksCarryingTraffic() {
        MainActivity main = launchMain();
        // Keys in connectionsByName match ServerEntry names; an entry with a zero rate ("c" at 0)
        // or a name not in the map ("x") names nothing, and with nothing named the status is left
        // as it was.
        main.connectionsByName.put("w", network(NetworkType.WIFI));
        main.connectionsByName.put("c", network(NetworkType.CELLULAR));
        main.connectionsByName.put("e", network(NetworkType.ETHERNET));
        main.statusText.setText("before");
        main.updateUsageText(servers(entry("c", 0), entry("x", 1)));
        assertEquals("before", main.statusText.getText().toString());
        main.updateUsageText(servers(entry("w", 1)));
        assertEquals("Currently using Wi-Fi", main.statusText.getText().toString());
        ServerEntry off = entry("e", 1);
        off.enabled = false;
        // The disabled "e" entry is skipped even though it carries traffic.
        main.updateUsageText(servers(entry("c", 3), entry("w", 1), off));
        assertEquals("Currently using Cellular and Wi-Fi", main.statusText.getText().toString());
        // The names follow list order, not rate: Wi-Fi (1) comes before Cellular (3), and three
        // names take a serial comma.
        main.updateUsageText(servers(entry("w", 1), entry("c", 3), entry("e", 1)));
        assertEquals("Currently using Wi-Fi, Cellular, and Ethernet", main.statusText.getText().toString());
    }

    @Test
    public void failoverCountIsPaddedStoredAndRemembered() {
        MainActivity main = launchMain();
        // The count comes from the entry whose period is TimeWindows.MAX_UINT32: here 7, not the
        // 3600 window's 40. It is padded to two digits, stored under "failovers", and sets
        // failoverUsed.
        main.updateFailoverCount(stats(3600L, 40L, TimeWindows.MAX_UINT32, 7L));
        assertEquals("07", main.failoversText.getText().toString());
        assertEquals("07", PreferencesStore.getString("failovers", null));
        assertTrue(MainActivity.failoverUsed);
        main.updateFailoverCount(stats(TimeWindows.MAX_UINT32, 12L));
        assertEquals("12", main.failoversText.getText().toString());
        MainActivity.failoverUsed = false;
        // With no MAX_UINT32 entry the text shows an unpadded "0", yet failoverUsed comes back
        // true, going by the "07" stored earlier.
        main.updateFailoverCount(stats(3600L, 5L));
        assertEquals("0", main.failoversText.getText().toString());
        assertTrue("the stored count still counts", MainActivity.failoverUsed);
        MainActivity.failoverUsed = false;
        // An empty window list leaves failoverUsed false.
        main.updateFailoverCount(stats());
        assertFalse(MainActivity.failoverUsed);
    }

    /**
     * Launches without signing in, for tests that call MainActivity methods directly.
     */
    private MainActivity launchMain() {
        host.launch();
        host.settle();
        return host.find(MainActivity.class);
    }

    private String sharedText() {
        // Takes the latest outbound intent, checks that it is a chooser, and returns the text of
        // the intent it wraps.
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Parses "HH:MM:SS" into seconds, e.g. "01:02:03" gives 3723; fewer than three fields throws.
     */
    private static int seconds(String hhmmss) {
        String[] p = hhmmss.split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
    }

    private static NetworkInfo network(NetworkType type) {
        NetworkInfo n = new NetworkInfo();
        n.info = type;
        return n;
    }

    private static ServerEntry entry(String name, long rate) {
        ServerEntry e = new ServerEntry();
        e.name = name;
        e.enabled = true;
        e.totalBps = rate;
        return e;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the argument array.
     */
    private static ConnectionStats servers(ServerEntry... entries) {
        ConnectionStats list = new ConnectionStats();
        list.connections = Arrays.asList(entries);
        return list;
    }

    /**
     * Arguments are (period, failovers) pairs; an odd count throws ArrayIndexOutOfBoundsException
     * when it reads the last period.
     */
    private static TimeWindows stats(long... windowAndFailovers) {
        TimeWindows stats = new TimeWindows();
        stats.entries = new ArrayList<>();
        for (int i = 0; i < windowAndFailovers.length; i += 2) {
            TunnelStats s = new TunnelStats();
            s.period = windowAndFailovers[i];
            s.numFailovers = windowAndFailovers[i + 1];
            stats.entries.add(s);
        }
        return stats;
    }
}
