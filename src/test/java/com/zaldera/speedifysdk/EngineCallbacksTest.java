/*
 * Covers calls the native engine makes into the Java side: VPN permission requests, socket
 * protection, and lookups of which app owns a connection. askPermission installs the recorder,
 * starts VPNPermissionInitialize with or without a follow-up intent, and lets the host settle.
 * ownerService replaces the ConnectivityManager's binder service with a proxy. The proxy records
 * each lookup's protocol, local address and remote address, then answers with a fixed uid or
 * throws.
 */
package com.zaldera.speedifysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.system.OsConstants;

import app.zaldera.sdk.RecordingCallbacks;
import app.zaldera.sdk.VpnSdk;

import host.Host;
import host.HostedApp;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

public class EngineCallbacksTest extends HostedApp {
    public final RecordingCallbacks rec = new RecordingCallbacks();

    public void askPermission(boolean withIntent) {
        VpnSdk.getInstance().setCallback(rec);
        Intent ask = new Intent(host.app, VPNPermissionInitialize.class);
        if (withIntent) {
            ask.putExtra(Intent.EXTRA_INTENT, new Intent(host.app, com.zentevik.edgewise.MainActivity.class));
        }
        host.startActivity(ask);
        host.settle();
    }

    /** The system's connectivity service answers every owner lookup with this uid, or throws. */
    public List<Object[]> ownerService(Object answer) throws Exception {
        List<Object[]> asked = new ArrayList<>();
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Class<?> service = Class.forName("android.net.IConnectivityManager");
        // Every call on the proxy treats args[0] as the connection info and records its fields
        // before answering.
        ReflectionHelpers.setField(cm, "mService", Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            Object info = args[0];
            asked.add(new Object[]{ReflectionHelpers.getField(info, "protocol"), ReflectionHelpers.getField(info, "local"), ReflectionHelpers.getField(info, "remote")});
            // A RuntimeException answer is thrown to the caller, simulating the system refusing
            // the lookup.
            if (answer instanceof RuntimeException) {
                throw (RuntimeException) answer;
            }
            return answer;
        }));
        return asked;
    }

    @Test
    public void vpnPermissionIsAskedFirstAndTheAnswerReported() {
        askPermission(true);
        // The system consent screen is launched as an external activity, and the permission
        // activity is gone afterwards.
        assertEquals(Host.VPN_CONSENT.getComponent(), host.external.get(0).getComponent());
        assertEquals(Arrays.asList("permission true"), rec.seen);
        assertNull(host.find(VPNPermissionInitialize.class));
    }

    @Test
    public void vpnPermissionDeniedHeldOrNotAsked() {
        // With consent denied, the first request reports false. A null prepare result means no
        // dialog is needed, so the external count stays 1 and both later requests report true,
        // even without a follow-up intent.
        host.grantVpnConsent = false;
        askPermission(true);
        ShadowVpnService.setPrepareResult(null);
        askPermission(true);
        askPermission(false);
        assertEquals(1, host.external.size());
        assertEquals(Arrays.asList("permission false", "permission true", "permission true"), rec.seen);
    }

    @Test
    public void protectSocketReachesTheTunnelWhileItIsUp() {
        // Before a tunnel exists, ProtectSocket returns false and does not record the descriptor.
        assertFalse(VPNServiceHelpers.ProtectSocket(77));
        assertFalse(VPNService.protectedSockets.contains(77));
        signIn();
        connect();
        VPNServiceHelpers.ProtectSocket(77);
        assertTrue(VPNService.protectedSockets.contains(77));
    }

    @Test
    public void ownerLookupsNameTheAppBehindAConnection() throws Exception {
        List<Object[]> asked = ownerService(10123);
        shadowOf(host.app.getPackageManager()).setNameForUid(10123, "com.example.browser");
        assertEquals("com.example.browser", ConnectionOwnerHelpers.getUidTcp4(0x0a000002, 40000, 0xc6336401, 443));
        assertEquals("com.example.browser", ConnectionOwnerHelpers.getUidUdp4(0x0a000002, 40001, 0x08080808, 53));
        assertEquals("com.example.browser", ConnectionOwnerHelpers.getUidTcp6("fd00::2", 40002, "2001:db8::1", 443));
        assertEquals("com.example.browser", ConnectionOwnerHelpers.getUidUdp6("fd00::2", 40003, "2001:db8::1", 443));
        assertEquals(Arrays.asList(OsConstants.IPPROTO_TCP, new InetSocketAddress("10.0.0.2", 40000), new InetSocketAddress("198.51.100.1", 443)), Arrays.asList(asked.get(0)));
        assertEquals(Arrays.asList(OsConstants.IPPROTO_UDP, new InetSocketAddress("10.0.0.2", 40001), new InetSocketAddress("8.8.8.8", 53)), Arrays.asList(asked.get(1)));
        assertEquals(Arrays.asList(OsConstants.IPPROTO_TCP, new InetSocketAddress("fd00::2", 40002), new InetSocketAddress("2001:db8::1", 443)), Arrays.asList(asked.get(2)));
        // For the last lookup only the protocol is checked.
        assertEquals(OsConstants.IPPROTO_UDP, asked.get(3)[0]);
        // The app's own package resolves to its label.
        assertEquals("EdgeWise", ConnectionOwnerHelpers.getFriendlyNameFromPackageName(host.app.getPackageName()));
    }

    @Test
    public void ownerNamesFollowTheUidRules() throws Exception {
        ownerService(new SecurityException("not the VPN owner"));
        shadowOf(host.app.getPackageManager()).setNameForUid(10200, "shared.name:10200");
        // Uid 0 is named root, and a shared-uid name loses everything from ":" on. An unknown uid,
        // a refused lookup, and a missing, empty or null package name all give null.
        assertEquals("root", ConnectionOwnerHelpers.getPackageNameFromUID(0));
        assertEquals("shared.name", ConnectionOwnerHelpers.getPackageNameFromUID(10200));
        assertNull(ConnectionOwnerHelpers.getPackageNameFromUID(10999));
        assertNull(ConnectionOwnerHelpers.getUidTcp4(0x0a000002, 40000, 0xc6336401, 443));
        assertNull(ConnectionOwnerHelpers.getFriendlyNameFromPackageName("com.example.missing"));
        assertNull(ConnectionOwnerHelpers.getFriendlyNameFromPackageName(""));
        assertNull(ConnectionOwnerHelpers.getFriendlyNameFromPackageName(null));
    }
}
