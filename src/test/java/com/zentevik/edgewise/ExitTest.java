/*
 * Tests the notification's Exit button. Exit must close every screen and service, clear the SDK
 * instance, stop the daemon and remove notifications, and the process is killed after a short
 * delay. DaemonStopChecker kills the process even when the daemon does not stop. A launch after
 * exit starts over and logs in again.
 */
package com.zentevik.edgewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.DaemonStopChecker;
import app.zaldera.sdk.VpnSdk;

import com.zaldera.speedifysdk.DaemonService;
import com.zaldera.speedifysdk.NativeCalls;
import com.zaldera.speedifysdk.VPNService;

import host.HostedApp;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class ExitTest extends HostedApp {

    NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    void tapExit() throws Exception {
        // Sends every Exit action on the first posted notification. It then waits up to 15 s for
        // the screen stack and the service map to empty.
        for (Notification.Action a : shadowOf(notifications()).getAllNotifications().get(0).actions) {
            if ("Exit".contentEquals(a.title)) {
                a.actionIntent.send();
            }
        }
        assertTrue(host.await(() -> host.stack.isEmpty() && host.services.isEmpty(), 15000));
    }

    @Test
    public void exitFromTheNotificationEndsEveryScreenServiceAndTheSdk() throws Exception {
        signIn();
        connect();
        assertTrue(host.services.containsKey(VPNService.class));
        tapExit();
        assertNull(VpnSdk.instance);
        assertTrue(NativeCalls.daemonStopped());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // The kill is delayed, so the process only counts as killed once 500 ms of main-looper
        // time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void hungDaemonStillEndsTheProcessAfterTwentyChecks() {
        signIn();
        DaemonService daemon = (DaemonService) host.services.get(DaemonService.class).get();
        // Earlier kills are cleared so the result below reflects only this checker.
        ShadowProcess.clearKilledProcesses();
        // One direct run, then the checker keeps itself going on the main looper. The process must
        // survive 9500 ms of idling and be killed once another 500 ms pass, 10 s in all.
        new DaemonStopChecker(daemon).run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19 * 500));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void launchAfterExitComesBackLoggedIn() throws Exception {
        signIn();
        tapExit();
        // After exit, a launch restarts the daemon and logs in, with only the main screen on the
        // stack.
        host.launch();
        assertTrue(host.top() instanceof MainActivity);
        awaitState(ConnectionState.LOGGED_IN);
        assertFalse(NativeCalls.daemonStopped());
        assertEquals(1, host.stack.size());
    }
}
