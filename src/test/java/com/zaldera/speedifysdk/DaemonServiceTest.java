/*
 * Checks the DaemonService foreground service under Robolectric. Its notification follows the
 * connection state, a boot broadcast reconnects to the last server, a process restart reports a
 * CRASH disconnect event, and swiping the task away stops everything. shown renders a notification
 * as "text: button, button", and restart simulates the process dying and starting again. restart
 * returns the list of commands the new process sends, which fills in as they arrive.
 */
package com.zaldera.speedifysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.PreferencesStore;
import app.zaldera.sdk.VpnSdk;

import com.zentevik.edgewise.MainActivity;

import host.Host;
import host.HostedApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

public class DaemonServiceTest extends HostedApp {

    /** A service's foreground notification as "text: button, button". */
    public static String shown(Service service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        List<CharSequence> buttons = new ArrayList<>();
        // A notification without actions renders with nothing after the colon.
        for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
            buttons.add(action.title);
        }
        return n.extras.getCharSequence(Notification.EXTRA_TEXT) + ": " + String.join(", ", buttons);
    }

    public static String foreground(Host host) {
        // Returns null when DaemonService is not running, so tests can poll with equality checks.
        return host.services.containsKey(DaemonService.class) ? shown(host.services.get(DaemonService.class).get()) : null;
    }

    /** The user swipes the app's task away: each running service hears of it. */
    public static void swipeAway(Host host) {
        // The services are copied first because onTaskRemoved may stop a service and remove it
        // from the map during the loop.
        for (ServiceController<? extends Service> service : new ArrayList<>(host.services.values())) {
            service.get().onTaskRemoved(new Intent(host.app, MainActivity.class));
        }
        host.settle();
    }

    /** The device goes down at once, no report reaching the app any more; then the app's process starts again. */
    private List<String> restart() {
        // Stopping the event thread first keeps reports from the old session away from the new
        // process. The cleared socket lets the restart be observed.
        NativeCalls.stopSDKEventThread();
        host.shutdown();
        host.vpnProcessSocket = null;
        host.app.onCreate();
        // Recording begins as the new process starts, so tests read the list later or poll its
        // text.
        return recordCommands();
    }

    @Test
    public void notificationFollowsStateAndOpensMainScreen() {
        signIn();
        assertFalse(NativeCalls.daemonStopped());
        assertTrue(host.await(() -> "Disconnected: Connect, Exit".equals(foreground(host)), 5000));
        Notification n = shadowOf(host.services.get(DaemonService.class).get()).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        connect();
        assertTrue(host.await(() -> foreground(host).matches("Connected.*: Disconnect, Exit"), 5000));
        DaemonService daemon = (DaemonService) host.services.get(DaemonService.class).get();
        // The text from "#" on is dropped and the rest trimmed: " nyc # private" gives "nyc", and
        // "#" gives "".
        assertEquals("nyc", DaemonService.stripCommentFor(daemon, " nyc # private"));
        assertEquals("", DaemonService.stripCommentFor(daemon, "#"));
    }

    @Test
    public void rebootReconnectsToLastServer() {
        signIn();
        connect();
        List<String> sent = restart();
        // after a boot only the :vpnservice process runs, and there the app does not start the daemon itself
        host.shadowApp.getNextStartedService();
        // The boot broadcast must reconnect to the last server, and a reboot must not be reported
        // as a crash.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        awaitState(ConnectionState.CONNECTED);
        host.settle();
        assertTrue(sent.toString(), sent.toString().contains("server_auto_connect {\"server\":\"last\"}"));
        assertFalse(sent.toString(), sent.toString().contains("CRASH"));
    }

    @Test
    public void crashRestartReportsDisconnectEvent() {
        signIn();
        connect();
        // The expected event carries the session UUID stored before the restart, serialised
        // exactly as the report command sends it.
        String event = "[{\"disconnectReason\":\"CRASH\",\"sessionUUID\":\"" + PreferencesStore.getString("lastSessionUUID", "") + "\"}]";
        List<String> sent = restart();
        boolean reported = host.await(() -> sent.toString().contains("report_external_disconnect_events " + event), 20000);
        assertTrue(event + " in " + sent, reported);
        // Once the event is sent, the stored queue is left as an empty JSON array.
        assertEquals("[]", PreferencesStore.getString("disconnectEventQueue", ""));
    }

    @Test
    public void swipingTheTaskAwayEndsTheService() {
        signIn();
        swipeAway(host);
        assertTrue(host.await(() -> host.services.isEmpty(), 5000));
        // Swiping away also releases the SDK singleton and leaves no notification posted.
        assertNull(VpnSdk.getInstance());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
