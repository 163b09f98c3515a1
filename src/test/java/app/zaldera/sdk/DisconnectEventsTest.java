/*
 * Tests the disconnect-event queue, stored under disconnectEventQueue as a JSON array and sent to
 * the engine as report_external_disconnect_events. It also tests VpnRevokedHandler, which closes
 * the tunnel and queues an INTERRUPTED event, including when there is no VpnSdk instance or the
 * app callback throws.
 */
package app.zaldera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.zaldera.speedifysdk.VPNService;

import host.HostedApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DisconnectEventsTest extends HostedApp {

    /**
     * Expected JSON for one event, reason first; the session is empty when no lastSessionUUID was
     * stored.
     */
    private static String event(String reason, String session) {
        return "{\"disconnectReason\":\"" + reason + "\",\"sessionUUID\":\"" + session + "\"}";
    }

    /**
     * Uses a pipe's read end as the tun descriptor, so a test can check that the handler sets it
     * back to null.
     */
    private VPNService tunnelUp() throws Exception {
        VPNService service = Robolectric.setupService(VPNService.class);
        VPNService.tunInterface = ParcelFileDescriptor.createPipe()[0];
        return service;
    }

    @Test
    public void queuedEventsAreReportedOnceInOrder() {
        List<String> sent = recordCommands();
        // Each event takes the session id stored when it is queued: s-1 for CRASH, s-2 for
        // INTERRUPTED.
        PreferencesStore.putValue("lastSessionUUID", "s-1");
        DisconnectEventQueue.queueDisconnectEvent(host.app, ExitReason.CRASH);
        PreferencesStore.putValue("lastSessionUUID", "s-2");
        DisconnectEventQueue.queueDisconnectEvent(host.app, ExitReason.INTERRUPTED);
        // The first report sends both events in queue order. The second finds the queue empty and
        // sends an empty array, so nothing is reported twice.
        DisconnectEventQueue.reportQueuedDisconnectEvents();
        DisconnectEventQueue.reportQueuedDisconnectEvents();
        List<String> reports = new ArrayList<>();
        // Iterates over a copy of the recorded commands and keeps only the report commands.
        for (String command : new ArrayList<>(sent)) {
            if (command.startsWith("report_external_disconnect_events")) {
                reports.add(command);
            }
        }
        assertEquals(List.of("report_external_disconnect_events [" + event("CRASH", "s-1") + "," + event("INTERRUPTED", "s-2") + "]",
                "report_external_disconnect_events []"), reports);
        assertEquals("[]", PreferencesStore.getString("disconnectEventQueue", ""));
    }

    @Test
    public void eventsWaitForTheSdk() {
        // With no VpnSdk instance the report cannot be sent, so the CRASH event, with an empty
        // session, stays in the store. The finally block restores the instance for the rest of the
        // run.
        VpnSdk sdk = VpnSdk.instance;
        VpnSdk.instance = null;
        try {
            DisconnectEventQueue.queueDisconnectEvent(host.app, ExitReason.CRASH);
            DisconnectEventQueue.reportQueuedDisconnectEvents();
        } finally {
            VpnSdk.instance = sdk;
        }
        assertEquals("[" + event("CRASH", "") + "]", PreferencesStore.getString("disconnectEventQueue", ""));
    }

    @Test
    public void revokeWithAFailingAppCallbackStillAlertsAndCloses() throws Exception {
        VPNService service = tunnelUp();
        // A callback whose interrupted-error hook throws.
        VpnSdk.getInstance().setCallback(new NotificationPresenter() {
            @Override
            public void onServiceInterruptedError() {
                throw new IllegalStateException("app failed");
            }
        });
        // Despite the throwing callback, the handler still clears the tunnel, queues INTERRUPTED,
        // stores a positive time under vpn_revoked and posts the revoke notification.
        new VpnRevokedHandler(service).run();
        assertNull(VPNService.tunInterface);
        assertEquals("[" + event("INTERRUPTED", "") + "]", PreferencesStore.getString("disconnectEventQueue", ""));
        assertTrue(Long.parseLong(PreferencesStore.getString("vpn_revoked", "0")) > 0);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(NotificationResourceIds.VPN_REVOKED_NOTIFICATION_ID));
    }

    @Test
    public void revokeWithoutSdkClosesTheTunnel() throws Exception {
        VPNService service = tunnelUp();
        VpnSdk sdk = VpnSdk.instance;
        // Without an SDK the tunnel is still closed and the event is still queued.
        VpnSdk.instance = null;
        try {
            new VpnRevokedHandler(service).run();
        } finally {
            VpnSdk.instance = sdk;
        }
        assertNull(VPNService.tunInterface);
        assertEquals("[" + event("INTERRUPTED", "") + "]", PreferencesStore.getString("disconnectEventQueue", ""));
    }
}
