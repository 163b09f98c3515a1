/*
 * Robolectric tests of the free plan's time limit. One runs out the minutes on a live connection,
 * one feeds AccountStatus values straight into MainActivity.handleAccounting, and one calls
 * LimitCountdownTimer's tick and finish callbacks by hand. They check the time-left text and its
 * colour, MainActivity's overlimit flags, the notification under OverlimitHandler's ID, and how
 * many upgrade screens sit on the host's activity stack. The first test swaps the default time
 * zone and restores it in a finally block so later tests see the original.
 */
package com.zentevik.edgewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import app.zaldera.sdk.AccountStatus;
import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.SubscriptionType;

import com.app.main.LimitCountdownTimer;
import com.app.main.OverlimitHandler;
import com.zaldera.speedifysdk.VPNService;

import host.HostedApp;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class OverlimitTest extends HostedApp {

    @Test
    public void usedUpFreeMinutesDisconnectAndNoticeOnce() {
        TimeZone zone = TimeZone.getDefault();
        // local noon, so the engine's day does not roll over within the 61 minutes
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).getHour())));
        try {
            MainActivity main = signIn();
            network("Wi-Fi", "wlan0");
            connect();
            assertTrue(host.services.containsKey(VPNService.class));
            // Sixty-one minutes runs past the free hour the countdown starts from.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
            awaitState(ConnectionState.OVERLIMIT);
            host.settle();
            // The VPN service stops within 5 seconds of the state change.
            assertTrue("tunnel closed", host.await(() -> !host.services.containsKey(VPNService.class), 5000));
            assertEquals("00:00:00", main.timeLeftText.getText().toString());
            assertEquals(main.getColor(R.color.red), main.timeLeftText.getCurrentTextColor());
            assertNotNull(overlimitNotice());
            // Going overlimit opens exactly one upgrade screen and posts the notice.
            assertEquals(1, upgradeScreens());
            // The notice is cancelled and the upgrade screen closed, so any repeat of the
            // overlimit handling would show again; finding neither shows it ran once.
            notificationManager().cancel(OverlimitHandler.OVERLIMIT_NOTIFICATION_ID);
            host.find(UpgradeActivity.class).onBackPressed();
            host.settle();
            assertTrue(host.top() instanceof MainActivity);
            assertNull("no second notice", overlimitNotice());
            assertEquals(0, upgradeScreens());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void accountingDrivesTheCountdownAndTheOverlimitBranch() {
        MainActivity main = launchMain();
        // A free account with both counts zero is dropped before anything is recorded.
        main.handleAccounting(account(SubscriptionType.FREE, 0, 0));
        assertFalse("used 0 is ignored", MainActivity.accountingReceived);
        // The remaining calls run with the status forced to CONNECTED, with no tunnel up.
        VPN.status = ConnectionState.CONNECTED;
        // A paid plan is recorded as received but starts no countdown.
        main.handleAccounting(account(SubscriptionType.MONTHLY, -1, 0));
        assertTrue(MainActivity.accountingReceived);
        assertNull("paid plans have no countdown", main.countdownTimer);
        // Counts 60 and 10 show 50 minutes left once the looper runs the posted update; the later
        // 60 and 20 change it to 40.
        main.handleAccounting(account(SubscriptionType.FREE, 60, 10));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:50:00", main.timeLeftText.getText().toString());
        main.handleAccounting(account(SubscriptionType.FREE, 60, 20));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:40:00", main.timeLeftText.getText().toString());
        // Equal counts put the screen overlimit, set overlimitNotified and post the notice.
        main.handleAccounting(account(SubscriptionType.FREE, 60, 60));
        assertTrue(main.isOverlimit() && MainActivity.overlimitNotified);
        assertNotNull(overlimitNotice());
        // A minute of idling leaves the text at zero, so no countdown keeps ticking after
        // overlimit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("countdown cancelled", "00:00:00", main.timeLeftText.getText().toString());
        // Counts back under the limit clear both overlimit and overlimitNotified.
        main.handleAccounting(account(SubscriptionType.FREE, 60, 30));
        assertFalse(main.isOverlimit() || MainActivity.overlimitNotified);
    }

    @Test
    public void countdownShowsHoursMinutesSecondsAndEndsInOverlimit() {
        MainActivity main = launchMain();
        LimitCountdownTimer timer = new LimitCountdownTimer(main, 0, 1000);
        // 3723999 ms truncates to 3723 seconds, which is 1 h 2 min 3 s, shown as "01:02:03".
        timer.onTick(3723999);
        assertEquals("01:02:03", main.timeLeftText.getText().toString());
        main.countdownRunning = true;
        // Finishing clears countdownRunning and switches the screen to overlimit.
        timer.onFinish();
        assertFalse(main.countdownRunning);
        assertTrue(main.isOverlimit());
    }

    private MainActivity launchMain() {
        host.launch();
        host.settle();
        return host.find(MainActivity.class);
    }

    private static AccountStatus account(SubscriptionType plan, int allowance, int used) {
        AccountStatus a = new AccountStatus();
        a.plan = plan;
        a.used = allowance;
        a.limit = used;
        return a;
    }

    private int upgradeScreens() {
        // Counts the host stack entries that refer to an UpgradeActivity.
        return (int) host.stack.stream().filter(c -> c.get() instanceof UpgradeActivity).count();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification overlimitNotice() {
        // Returns null when no notification with the overlimit ID is posted.
        return shadowOf(notificationManager()).getNotification(OverlimitHandler.OVERLIMIT_NOTIFICATION_ID);
    }
}
