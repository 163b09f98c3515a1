/*
 * Tests that the DaemonService foreground notification offers buttons that match the connection
 * state, and that pressing them connects, disconnects or turns off the kill switch. The
 * notification is read through DaemonServiceTest.foreground and matched as a regular expression
 * against texts such as "Disconnected: Connect, Exit".
 */
package com.zaldera.speedifysdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;

import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.PreferencesStore;

import host.HostedApp;

import org.junit.Test;

public class NotificationActionsTest extends HostedApp {

    /**
     * Settles first so the latest foreground notification is current. It then sends the
     * PendingIntent of the action whose title equals button exactly, and settles again. If no
     * title matches, it fails and shows the notification.
     */
    private void press(String button) throws PendingIntent.CanceledException {
        host.settle();
        Notification n = shadowOf(host.services.get(DaemonService.class).get()).getLastForegroundNotification();
        for (Notification.Action action : n.actions) {
            if (button.equals(action.title.toString())) {
                action.actionIntent.send();
                host.settle();
                return;
            }
        }
        throw new AssertionError("no button " + button + " in " + DaemonServiceTest.foreground(host));
    }

    private void awaitNotification(String shown) {
        // Polled for up to 5 s because the notification is rebuilt after state changes. On failure
        // the message is the last notification text.
        boolean seen = host.await(() -> DaemonServiceTest.foreground(host).matches(shown), 5000);
        assertTrue(DaemonServiceTest.foreground(host), seen);
    }

    @Test
    public void connectAndDisconnectFromTheNotification() throws Exception {
        signIn();
        awaitNotification("Disconnected: Connect, Exit");
        press("Connect");
        awaitState(ConnectionState.CONNECTED);
        // ".*" lets any detail follow "Connected", such as the server name.
        awaitNotification("Connected.*: Disconnect, Exit");
        press("Disconnect");
        awaitState(ConnectionState.LOGGED_IN);
        awaitNotification("Disconnected: Connect, Exit");
    }

    @Test
    public void killswitchOffFromTheNotification() throws Exception {
        signIn();
        // Turning the kill switch on while disconnected should switch the second button to "Turn
        // off kill switch".
        NativeCalls.sendRawMessage("set_privacy_killswitch", "{\"killswitch\":true}");
        awaitNotification("Disconnected, kill switch is blocking traffic: Connect, Turn off kill switch");
        press("Turn off kill switch");
        awaitNotification("Disconnected: Connect, Exit");
        // The default is true, so only a stored false passes.
        assertFalse(PreferencesStore.getBoolean("killswitch", true));
    }
}
