/*
 * Tests VPNService: the tunnel built on connect (addresses, DNS, MTU, excluded apps and routes),
 * the notification and error when VPN consent is refused, closing on disconnect or destroy,
 * rebuilding on new settings, revocation and an always-on start. ShadowVpnServiceBuilder.last
 * holds the most recent builder, and VPNService.tunInterface shows whether a tunnel is open.
 */
package com.zaldera.speedifysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.VpnService;

import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.NotificationResourceIds;
import app.zaldera.sdk.PreferencesStore;
import app.zaldera.sdk.RouteCalculatorTest;

import com.zentevik.edgewise.ConnectErrorActivity;
import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.VPN;

import host.Host;
import host.HostedApp;

import java.util.List;

import org.junit.Test;

import stubs.engine.Engine;
import stubs.vpn.ShadowVpnServiceBuilder;

public class TunnelTest extends HostedApp {

    /**
     * Looks up a posted notification by id in the shadow NotificationManager. It is null when none
     * was posted or the notification was cancelled.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void connectBuildsTheTunnelAroundTheServer() throws Exception {
        // Only one of the two packages named in the app-blocker list is installed.
        PackageInfo bank = new PackageInfo();
        bank.packageName = "com.example.bank";
        shadowOf(host.app.getPackageManager()).installPackage(bank);
        signIn();
        // A newline-separated package list, set before connect so the tunnel built there uses it.
        Engine.appBlockerSettings = "com.example.bank\ncom.example.absent";
        connect();
        // The VPN consent intent must have been sent out. filterEquals compares action, data,
        // type, component and categories, not extras.
        assertTrue(host.external.stream().anyMatch(intent -> intent.filterEquals(Host.VPN_CONSENT)));
        ShadowVpnServiceBuilder tunnel = ShadowVpnServiceBuilder.last;
        assertEquals(List.of("10.202.0.2/24"), tunnel.addresses);
        assertEquals(List.of("10.202.0.1"), tunnel.dnsServers);
        assertEquals(1280, tunnel.mtu);
        // The absent package is left out, and only the installed one is disallowed.
        assertEquals(List.of("com.example.bank"), tunnel.disallowedApplications);
        assertTrue(tunnel.routes.contains("10.202.0.0/24"));
        // The tunnel's own subnet is removed so the remaining routes can be compared against plain
        // coverage sets.
        tunnel.routes.remove("10.202.0.0/24");
        assertEquals(RouteCalculatorTest.allBut(false, "198.51.100.10"), RouteCalculatorTest.coverage(tunnel.routes, false));
        assertEquals(RouteCalculatorTest.allBut(true), RouteCalculatorTest.coverage(tunnel.routes, true));
    }

    @Test
    public void refusedConsentIsAConnectError() {
        MainActivity main = signIn();
        host.grantVpnConsent = false;
        main.connectButton.performClick();
        // the host answers the consent as soon as it runs, so the prompt is awaited without running it
        long end = System.currentTimeMillis() + 10000;
        // The loop ends as soon as the notification exists or after 10 s of wall time. The
        // assertNotNull below then reports a timeout.
        while (notification(NotificationResourceIds.VPN_PERMISSION_NOTIFICATION_ID) == null && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        Notification prompt = notification(NotificationResourceIds.VPN_PERMISSION_NOTIFICATION_ID);
        assertNotNull(prompt);
        assertEquals("VPN permission needed", prompt.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification must open VPNPermissionDialog.
        assertEquals(VPNPermissionDialog.class.getName(), shadowOf(prompt.contentIntent).getSavedIntent().getComponent().getClassName());
        // After the refusal the error screen opens and the state falls back to LOGGED_IN. The
        // prompt notification is then gone and no VPNService runs.
        assertTrue(host.await(() -> host.top() instanceof ConnectErrorActivity && VPN.status == ConnectionState.LOGGED_IN, 10000));
        assertNull(notification(NotificationResourceIds.VPN_PERMISSION_NOTIFICATION_ID));
        assertFalse(host.services.containsKey(VPNService.class));
    }

    @Test
    public void tunClosedClosesTheTunnel() {
        MainActivity main = signIn();
        connect();
        disconnect(main);
        // Disconnecting should stop the service, and stopping it clears the static tunInterface.
        assertTrue(host.await(() -> !host.services.containsKey(VPNService.class), 5000));
        assertNull(VPNService.tunInterface);
    }

    @Test
    public void newSettingsRebuildTheTunnelAndDestroyClosesIt() {
        signIn();
        connect();
        List<String> sent = recordCommands();
        // A start intent carrying a new ipv4 extra should rebuild the tunnel with that address on
        // a /24.
        host.startService(new Intent(host.app, VPNService.class).putExtra("ipv4", "10.202.0.9"));
        assertTrue(host.await(() -> VPNService.tunInterface != null && ShadowVpnServiceBuilder.last.addresses.equals(List.of("10.202.0.9/24")), 5000));
        host.settle();
        assertTrue(host.services.containsKey(VPNService.class));
        // A rebuild must not report tun_closed to the engine, and the service stays running.
        assertFalse(sent.toString(), sent.toString().contains("tun_closed"));
        // Destroying the service directly must close the tunnel as well.
        host.services.remove(VPNService.class).destroy();
        assertNull(VPNService.tunInterface);
    }

    @Test
    public void revokeAlertsAndQueuesADisconnect() {
        signIn();
        connect();
        List<String> sent = recordCommands();
        // The expected event carries the session UUID that was stored before the revoke.
        String event = "[{\"disconnectReason\":\"INTERRUPTED\",\"sessionUUID\":\"" + PreferencesStore.getString("lastSessionUUID", "") + "\"}]";
        ((VPNService) host.services.get(VPNService.class).get()).onRevoke();
        awaitState(ConnectionState.LOGGED_IN);
        assertTrue(host.await(() -> sent.toString().contains("report_external_disconnect_events " + event), 5000));
        Notification alert = notification(NotificationResourceIds.VPN_REVOKED_NOTIFICATION_ID);
        assertNotNull(alert);
        assertEquals("VPN disconnected", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(host.services.containsKey(VPNService.class));
    }

    @Test
    public void alwaysOnStartConnects() {
        signIn();
        List<String> sent = recordCommands();
        // A start through VpnService.SERVICE_INTERFACE, as the system uses for an always-on VPN,
        // should connect and tell the engine set_startup_connect true.
        host.startService(new Intent(VpnService.SERVICE_INTERFACE).setClassName(host.app, VPNService.class.getName()));
        awaitState(ConnectionState.CONNECTED);
        assertTrue(sent.toString(), sent.toString().contains("set_startup_connect {\"connect\":true}"));
    }
}
