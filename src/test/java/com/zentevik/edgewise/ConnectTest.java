/*
 * Tests the main connect button. It connects to the server chosen by server_method and then
 * disconnects, shows the onboarding panel after the first connect only, and acts by connection
 * state. Repeated taps close together are ignored. The system clock is advanced between connects
 * so tap debouncing does not swallow a deliberate tap.
 */
package com.zentevik.edgewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.PreferencesStore;

import host.Host;
import host.HostedApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class ConnectTest extends HostedApp {

    @Test
    public void bigButtonConnectsToTheChosenServerAndDisconnects() {
        MainActivity main = signIn();
        network("Wi-Fi", "wlan0");
        connect();
        // With the default server method the notification names GB - london; once server_method is
        // 1, it names US - nyc.
        assertTrue(notices().contains("Connected (GB - london)"));
        disconnect(main);
        assertEquals("Tap the button to connect", main.statusText.getText().toString());
        PreferencesStore.putValue("server_method", 1);
        // A second of clock time separates this connect from the last tap, so it is not taken as a
        // repeated tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        connect();
        assertTrue(notices().contains("Connected (US - nyc)"));
    }

    @Test
    public void onboardingPanelFollowsTheFirstConnectOnly() {
        MainActivity main = signIn();
        network("Wi-Fi", "wlan0");
        connect();
        // The first connect shows the onboarding fragment. The main screen is blurred behind it,
        // which shows up as a BitmapDrawable window background.
        assertTrue(main.fragmentContainer.isShown());
        assertTrue(Host.texts(main).contains("You are protected"));
        assertTrue("blurred main screen", main.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
        // The ready button removes the fragment and stores shown_onboarding, so the later connect
        // shows nothing.
        host.tap(main.findViewById(R.id.ready_button));
        assertFalse(main.fragmentContainer.isShown());
        assertTrue(main.getSupportFragmentManager().getFragments().isEmpty());
        assertTrue(PreferencesStore.getBoolean("shown_onboarding", false));
        disconnect(main);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        connect();
        assertFalse(main.fragmentContainer.isShown());
        assertTrue(main.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void connectButtonIgnoresRapidTapsAndActsByState() {
        MainActivity main = signIn();
        network("Wi-Fi", "wlan0");
        connect();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The state is set directly: tapping while auto-connecting must end in LOGGED_IN.
        VPN.status = ConnectionState.AUTO_CONNECTING;
        host.tap(main.connectButton);
        awaitState(ConnectionState.LOGGED_IN);
        host.settle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // A tap while logging in must change nothing.
        VPN.status = ConnectionState.LOGGING_IN;
        host.tap(main.connectButton);
        assertEquals("nothing sent while logging in", ConnectionState.LOGGING_IN, VPN.status);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // While over the limit, a tap opens UpgradeActivity instead of connecting. The taps at t,
        // t and t+499 ms give one start. The tap at t+500 ms gives another, and the second count
        // of 1 shows it because upgradeStarts empties the queue.
        PreferencesStore.putValue("is_overlimit", true);
        main.connectButton.performClick();
        main.connectButton.performClick();
        ShadowSystemClock.advanceBy(Duration.ofMillis(499));
        main.connectButton.performClick();
        assertEquals(1, upgradeStarts());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        main.connectButton.performClick();
        assertEquals(1, upgradeStarts());
    }

    /**
     * Drains the started-activity queue, asserting each entry is UpgradeActivity. It counts only
     * starts since the previous call.
     */
    private int upgradeStarts() {
        int n = 0;
        Intent intent;
        while ((intent = host.shadowApp.getNextStartedActivity()) != null) {
            assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
            n++;
        }
        return n;
    }

    /**
     * Collects the text of every posted notification. A missing text becomes "null" through
     * String.valueOf.
     */
    private List<String> notices() {
        List<String> texts = new ArrayList<>();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }
}
